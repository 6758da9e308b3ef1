/*
 * Picks one of a fixed set of numbers at random on each tick, using a Random seeded by the
 * property name.
 */
package bosch.dse.sim.generators;

import java.util.Random;

public class RandomEnumDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private final double[] mValues;
  private String mPropertyName;
  private Random mRandom;

  public RandomEnumDdcPropertyGenerator(String propertyName, double[] values) {
    mPropertyName = propertyName;
    mValues = values;
    mRandom = new Random(propertyName.hashCode());
  }

  public MyDdcData getNextData(int currentTimestamp) {
    // nextInt needs a positive bound, so an empty array makes every call throw; with {0, 1, 2},
    // each entry has equal odds.
    int x = mRandom.nextInt(mValues.length);
    double value = mValues[x];
    return new MyDdcData(mPropertyName, value, "", currentTimestamp);
  }
}
