/*
 * Connects after an initial wait, sends one sample per second, disconnects for a set number of
 * seconds, then reconnects and streams until end(). Ticks keep advancing across the gap. The
 * disconnect and reconnect reset per-connection generators, so the radio ID is published again.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.Map;

public class DisconnectReconnectStory extends AbstractBtrMiddlewareStory {
  private final int mDisconnectionDuration_s;
  private final int mFirstConnectionDuration_s;
  private final int mInitialWaitTime_s;
  private int mCurrentRbtTimestamp;

  public DisconnectReconnectStory(DataProviderProxy dataProvider, int initialWaitTime_s,
      int firstConnectionDuration_s, int disconnectionDuration_s) {
    super(dataProvider);
    mInitialWaitTime_s = initialWaitTime_s;
    mFirstConnectionDuration_s = firstConnectionDuration_s;
    mDisconnectionDuration_s = disconnectionDuration_s;

    mCurrentRbtTimestamp = 1;
  }

  @Override
  protected void story() {
    updateGeneratorsBeforeStart(mGenerators);
    mCurrentRbtTimestamp = 1;
    simpleSleep(mInitialWaitTime_s * 1000);
    connect(mDataProvider, mGenerators);

    // This loop does not check isEnded(). With firstConnectionDuration_s of 10 it sends ticks 1 to
    // 9, with 1 it sends none, and a value below 1 is never reached.
    while (mCurrentRbtTimestamp != mFirstConnectionDuration_s) {
      updateGeneratorsAtTimestamp(mGenerators, mCurrentRbtTimestamp);
      sendDataSample(mDataProvider, mGenerators, mCurrentRbtTimestamp);
      simpleSleep(1000);
      mCurrentRbtTimestamp++;
    }

    simpleSleep(1000);
    disconnect(mDataProvider, mGenerators);
    simpleSleep(mDisconnectionDuration_s * 1000);
    // Moves the tick ahead by the gap length, for example 10 plus 5 seconds gives 15, so the first
    // tick after reconnecting reflects the time spent disconnected.
    mCurrentRbtTimestamp = mCurrentRbtTimestamp + mDisconnectionDuration_s;
    connect(mDataProvider, mGenerators);

    while (isEnded() == false) {
      updateGeneratorsAtTimestamp(mGenerators, mCurrentRbtTimestamp);
      sendDataSample(mDataProvider, mGenerators, mCurrentRbtTimestamp);
      simpleSleep(1000);
      mCurrentRbtTimestamp++;
    }

    disconnect(mDataProvider, mGenerators);
  }

  protected void updateGeneratorsAtTimestamp(Map<String, AbstractDdcPropertyGenerator> generators,
      int rbtTimestamp) {
  }

  protected void updateGeneratorsBeforeStart(Map<String, AbstractDdcPropertyGenerator> generators) {
  }
}
