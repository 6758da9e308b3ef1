/*
 * Publishes the tick itself as the value of currentRBTTimestamp. Given MyDdcData's argument order,
 * the record's own timestamp stays 0.
 */
package bosch.dse.sim.generators;

public class CurrentRbtTimestampDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private String mPropertyName;

  public CurrentRbtTimestampDdcPropertyGenerator() {
    mPropertyName = "currentRBTTimestamp";
  }

  public MyDdcData getNextData(int currentTimestamp) {
    return new MyDdcData(mPropertyName, currentTimestamp, "", 0);
  }
}
