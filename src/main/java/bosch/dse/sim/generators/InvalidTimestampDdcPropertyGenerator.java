/*
 * Random-value generator whose reported timestamp goes back by one at every positive multiple of
 * 10.
 */
package bosch.dse.sim.generators;

public class InvalidTimestampDdcPropertyGenerator extends RandomDdcPropertyGenerator {

  public InvalidTimestampDdcPropertyGenerator(String propertyName, double minValue,
      double maxValue) {
    super(propertyName, minValue, maxValue);
  }

  public MyDdcData getNextData(int currentTimestamp) {
    MyDdcData data = super.getNextData(currentTimestamp);
    // Tick 20 yields timestamp 19, the same stamp as the previous tick; tick 0 and all other ticks
    // keep their own value.
    if ((currentTimestamp > 0) && ((currentTimestamp % 10) == 0)) {
      data.timestamp = data.timestamp - 1;
    }
    return data;
  }
}
