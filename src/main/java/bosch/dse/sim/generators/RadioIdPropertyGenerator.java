/*
 * Publishes the radioID property as uppercase hex of the given text, once per connection, and can
 * send a second value at one chosen tick. The published flag is cleared on connect and on
 * disconnect, so the first getNextData after either sends the first value again. Every other call
 * returns null, which the story sender skips.
 */
package bosch.dse.sim.generators;

import java.io.UnsupportedEncodingException;

public class RadioIdPropertyGenerator extends AbstractDdcPropertyGenerator {
  private boolean mPublished;
  private String mPropertyName;
  private String mValue;
  private String mValueLater;
  private int mChangeTimestamp;

  public RadioIdPropertyGenerator(String value) {
    mPropertyName = "radioID";
    mValue = stringToHex(value);
    mPublished = false;
    // A value of -1 means no change is scheduled.
    mChangeTimestamp = -1;
  }

  public RadioIdPropertyGenerator(String value, String valueLater, int changeTimestamp) {
    mPropertyName = "radioID";
    mValue = stringToHex(value);
    mValueLater = stringToHex(valueLater);
    mPublished = false;
    mChangeTimestamp = changeTimestamp;
  }

  /**
   * Each byte from the named charset becomes two uppercase hex digits, for example "A" becomes
   * "41". If the charset is unsupported, the result stays empty.
   */
  private String stringToHex(String radioId) {
    String result = "";
    try {
      byte[] bytes = radioId.getBytes("ISO_8859_1");
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        sb.append(String.format("%02X", b));
      }
      result = sb.toString();
    } catch (UnsupportedEncodingException e) {
    }
    return result;
  }

  public MyDdcData getNextData(int currentTimestamp) {
    if (mPublished == false) {
      mPublished = true;
      return new MyDdcData(mPropertyName, 0, mValue, currentTimestamp);
    }
    if (currentTimestamp == mChangeTimestamp) {
      return new MyDdcData(mPropertyName, 0, mValueLater, currentTimestamp);
    }
    return null;
  }

  @Override
  public void onConnection() {
    mPublished = false;
  }

  @Override
  public void onDisconnection() {
    mPublished = false;
  }
}
