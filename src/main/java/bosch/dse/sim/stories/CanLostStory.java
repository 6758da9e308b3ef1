/*
 * Streams the default generators once per second after a 5 second delay, with ticks counting up
 * from 1. It runs until end() is called or the tick reaches the optional maximum. Two empty hooks
 * let subclasses change generators before the start and before each tick.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.Map;

public class CanLostStory extends AbstractBtrMiddlewareStory {
  private int mCurrentRbtTimestamp;
  private int mMaxDuration;

  public CanLostStory(DataProviderProxy dataProvider) {
    super(dataProvider);
    mMaxDuration = -1;
  }

  public CanLostStory(DataProviderProxy dataProvider, int maxDuration) {
    super(dataProvider);
    mMaxDuration = maxDuration;
  }

  @Override
  protected void story() {
    updateGeneratorsBeforeStart(mGenerators);

    mCurrentRbtTimestamp = 1;
    simpleSleep(5000);
    connect(mDataProvider, mGenerators);
    // A maxDuration of 5 sends ticks 1 to 4. The default -1, like any value below 1, is never
    // reached, so only end() stops the loop; no disconnect follows.
    while ((isEnded() == false) && (mCurrentRbtTimestamp != mMaxDuration)) {
      updateGeneratorsAtTimestamp(mGenerators, mCurrentRbtTimestamp);
      sendDataSample(mDataProvider, mGenerators, mCurrentRbtTimestamp);
      simpleSleep(1000);
      mCurrentRbtTimestamp++;
    }
  }

  protected void updateGeneratorsAtTimestamp(Map<String, AbstractDdcPropertyGenerator> generators,
                                             int rbtTimestamp) {
  }

  protected void updateGeneratorsBeforeStart(Map<String, AbstractDdcPropertyGenerator> generators) {
  }
}
