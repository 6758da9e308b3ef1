/*
 * Repeats one numeric value under one property name on every tick. The empty string value keeps
 * senders treating it as a number.
 */
package bosch.dse.sim.generators;

public class FixedDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private double mValue;
  private String mPropertyName;

  public FixedDdcPropertyGenerator(String propertyName, double value) {
    mPropertyName = propertyName;
    mValue = value;
  }

  public MyDdcData getNextData(int currentTimestamp) {
    return new MyDdcData(mPropertyName, mValue, "", currentTimestamp);
  }
}
