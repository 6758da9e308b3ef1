/*
 * Repeats one text value under one property name on every tick, with the numeric value fixed at 0.
 * The story sender publishes the text because it is non-empty.
 */
package bosch.dse.sim.generators;

public class FixedStringDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private String mValue;
  private String mPropertyName;

  public FixedStringDdcPropertyGenerator(String propertyName, String value) {
    mPropertyName = propertyName;
    mValue = value;
  }

  public MyDdcData getNextData(int currentTimestamp) {
    return new MyDdcData(mPropertyName, 0, mValue, currentTimestamp);
  }
}
