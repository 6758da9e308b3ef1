/*
 * Emits a uniformly random number between a minimum and a maximum on each tick. The Random is
 * seeded by the property name, so each run repeats the same series.
 */
package bosch.dse.sim.generators;

import java.util.Random;

public class RandomDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private double mMaxValue;
  private double mMinValue;
  private String mPropertyName;
  private Random mRandom;

  public RandomDdcPropertyGenerator(String propertyName, double minValue, double maxValue) {
    mPropertyName = propertyName;
    mMaxValue = maxValue;
    mMinValue = minValue;
    mRandom = new Random(propertyName.hashCode());
  }

  public MyDdcData getNextData(int currentTimestamp) {
    // nextDouble lies in [0, 1), so results lie in [min, max); with 800 and 2000, a draw of 0.5
    // gives 1400.
    double value = mRandom.nextDouble() * (mMaxValue - mMinValue) + mMinValue;
    return new MyDdcData(mPropertyName, value, "", currentTimestamp);
  }
}
