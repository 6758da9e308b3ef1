/*
 * Emits a number that grows by a fixed step on each call, so each tick gets a larger value when
 * the step is positive.
 */
package bosch.dse.sim.generators;

public class IncreasingDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private double mStartValue;
  private double mIncrement;
  private String mPropertyName;
  private double mCurrentValue;

  public IncreasingDdcPropertyGenerator(String propertyName, double startValue, double increment) {
    mPropertyName = propertyName;
    mIncrement = increment;
    mStartValue = startValue;
    mCurrentValue = mStartValue;
  }

  public MyDdcData getNextData(int currentTimestamp) {
    // The step is added before returning, so the first value is start plus step: start 1000 and
    // step 10 give 1010, then 1020.
    mCurrentValue += mIncrement;
    return new MyDdcData(mPropertyName, mCurrentValue, "", currentTimestamp);
  }
}
