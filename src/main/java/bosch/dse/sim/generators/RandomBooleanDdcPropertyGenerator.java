/*
 * Emits 0 or 1 at random on each tick. The Random is seeded from the property name, so the same
 * name gives the same sequence on every run.
 */
package bosch.dse.sim.generators;

import java.util.Random;

public class RandomBooleanDdcPropertyGenerator extends AbstractDdcPropertyGenerator {
  private String mPropertyName;
  private Random mRandom;

  public RandomBooleanDdcPropertyGenerator(String propertyName) {
    mPropertyName = propertyName;
    mRandom = new Random(propertyName.hashCode());
  }

  public MyDdcData getNextData(int currentTimestamp) {
    double value = (mRandom.nextBoolean()) ? 1 : 0;
    return new MyDdcData(mPropertyName, value, "", currentTimestamp);
  }
}
