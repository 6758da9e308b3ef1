/*
 * Base for simulation scenarios, each running on its own thread and feeding property updates into
 * one test middleware instance shared by all stories. A subclass implements story(), typically
 * calling connect and then sendDataSample or sendData once per simulated tick. It stops when end()
 * sets the volatile flag read through isEnded(). Each instance owns a generator map keyed by
 * property name. connect and disconnect forward the command to the middleware and then notify
 * every generator, so per-connection sources reset.
 */
package bosch.dse.sim.stories;

import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.TestBtrMiddleware;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;
import bosch.dse.sim.generators.CurrentRbtTimestampDdcPropertyGenerator;
import bosch.dse.sim.generators.FixedDdcPropertyGenerator;
import bosch.dse.sim.generators.IncreasingDdcPropertyGenerator;
import bosch.dse.sim.generators.RadioIdPropertyGenerator;
import bosch.dse.sim.generators.RandomBooleanDdcPropertyGenerator;
import bosch.dse.sim.generators.RandomDdcPropertyGenerator;
import bosch.dse.sim.generators.RandomEnumDdcPropertyGenerator;

import com.dralelix.sdk.core.DQData;
import com.belvanor.radiosdk.NamedProperty;
import com.belvanor.radiosdk.TimedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBtrMiddlewareStory extends Thread {
  public static final String PROP_CURRENT_RBT_TIMESTAMP = "currentRBTTimestamp";
  public static final String PROP_RADIO_ID = "radioID";
  /**
   * Static and created by the first story constructor, so every story, including later ones,
   * drives the same middleware object.
   */
  protected static TestBtrMiddleware btrMiddleware;
  protected final DataProviderProxy mDataProvider;
  /**
   * Keys match the property names the generators emit; subclasses may clear or change entries
   * before story() runs.
   */
  final protected Map<String, AbstractDdcPropertyGenerator> mGenerators;
  /**
   * Volatile so that an end() call from another thread is seen by the story loop.
   */
  protected volatile boolean mMustStop;

  public AbstractBtrMiddlewareStory(DataProviderProxy dataProvider) {
    mMustStop = false;
    mGenerators = getDefaultGenerators();
    mDataProvider = dataProvider;
    if (btrMiddleware == null) {
      btrMiddleware = new TestBtrMiddleware();
    }
  }

  /**
   * Builds a fresh map for each story. HashMap order is unspecified, so apart from the timestamp
   * sent first, the properties of a sample go out in no fixed order. Random sources are seeded by
   * name, so each run produces the same series.
   */
  private Map<String, AbstractDdcPropertyGenerator> getDefaultGenerators() {
    Map<String, AbstractDdcPropertyGenerator> result = new HashMap<>();
    result.put(PROP_CURRENT_RBT_TIMESTAMP, new CurrentRbtTimestampDdcPropertyGenerator());
    result.put("EEC1.EngSpeed", new RandomDdcPropertyGenerator("EEC1.EngSpeed", 800, 2000));
    result.put("CCVS1.WhBasedVehSpeed",
        new RandomDdcPropertyGenerator("CCVS1.WhBasedVehSpeed", 0, 150));
    result.put("CCVS1.CcSetSpeed", new FixedDdcPropertyGenerator("CCVS1.CcSetSpeed", 0));
    result.put("CCVS1.BrkSw", new RandomBooleanDdcPropertyGenerator("CCVS1.BrkSw"));
    result.put("CCVS1.CltSw", new RandomBooleanDdcPropertyGenerator("CCVS1.CltSw"));
    result.put("EEC2.AccPedPos1", new RandomDdcPropertyGenerator("EEC2.AccPedPos1", 0, 90));
    result.put("CCVS1.CcActv", new FixedDdcPropertyGenerator("CCVS1.CcActv", 0));
    result.put("EEC1.ActEngPcTrq", new RandomDdcPropertyGenerator("EEC1.ActEngPcTrq", 0, 90));
    result.put("StsEcm2_C.GearShiftInd",
        new RandomEnumDdcPropertyGenerator("StsEcm2_C.GearShiftInd", new double[]{0, 1, 2}));
    result.put("StsEcm2_C.EngEcoMode", new FixedDdcPropertyGenerator("StsEcm2_C.EngEcoMode", 0));
    result.put("StsEcm2_C.EassEngSts", new FixedDdcPropertyGenerator("StsEcm2_C.EassEngSts", 0));
    result.put("StsEcm2_C.EassFunctSts", new FixedDdcPropertyGenerator("StsEcm2_C.EassFunctSts", 0));
    result.put("StsBcan2.EassMngReq", new FixedDdcPropertyGenerator("StsBcan2.EassMngReq", 0));
    result.put("SSI_0B.PitchAngle", new FixedDdcPropertyGenerator("SSI_0B.PitchAngle", 0));
    result.put("CVW_EBC.Gcvw", new FixedDdcPropertyGenerator("CVW_EBC.Gcvw", 4000));
    result.put("EBC1.BrkPedPos", new RandomDdcPropertyGenerator("EBC1.BrkPedPos", 0, 15));
    result.put("ETC7.TransmMode5Ind", new FixedDdcPropertyGenerator("ETC7.TransmMode5Ind", 0));
    result.put("CarCfg3.EngTypeVar4", new FixedDdcPropertyGenerator("CarCfg3.EngTypeVar4", 2));
    result.put("CarCfg.GbxTypeVar2", new FixedDdcPropertyGenerator("CarCfg.GbxTypeVar2", 0));
    result.put("VDHR.TotVehDistHr", new IncreasingDdcPropertyGenerator("VDHR.TotVehDistHr", 1000, 10));
    result.put("LFC1.EngTotFuelUsed", new FixedDdcPropertyGenerator("LFC1.EngTotFuelUsed", 0));
    // Published once after each connect, as hex of the given text.
    result.put(PROP_RADIO_ID, new RadioIdPropertyGenerator("CIAO"));
    result.put("MuxInfo_L.RevGear", new FixedDdcPropertyGenerator("MuxInfo_L.RevGear", 0));
    result.put("ETC7.TransmMode1Ind", new FixedDdcPropertyGenerator("ETC7.TransmMode1Ind", 0));
    result.put("CarCfg.WhBase2", new FixedDdcPropertyGenerator("CarCfg.WhBase2", 7));
    result.put("MuxInfo_L.KeySts", new FixedDdcPropertyGenerator("MuxInfo_L.KeySts", 4));
    result.put("CarCfg3.RaRatio", new FixedDdcPropertyGenerator("CarCfg3.RaRatio", 4.88));
    result.put("ET1.EngCoolTemp", new FixedDdcPropertyGenerator("ET1.EngCoolTemp", 45));
    result.put("LFE1.EngFuelRate", new FixedDdcPropertyGenerator("LFE1.EngFuelRate", 5));
    result.put("LFE1.EngInstFuelEcon", new FixedDdcPropertyGenerator("LFE1.EngInstFuelEcon", 6));
    // Produces random doubles in [-1, 8), not whole numbers.
    result.put("ETC2.TransmCurGear", new RandomDdcPropertyGenerator("ETC2.TransmCurGear", -1, 8));
    return result;
  }

  /**
   * The middleware connects first, then each generator's onConnection runs, so sources such as the
   * radio ID publish again on the next sample.
   */
  protected void connect(DataProviderProxy dataProvider,
      Map<String, AbstractDdcPropertyGenerator> generators) {
    btrMiddleware.command_Connect();
    for (AbstractDdcPropertyGenerator generator : generators.values()) {
      generator.onConnection();
    }
  }

  /**
   * Mirrors connect: first the middleware disconnect, then onDisconnection on every generator.
   */
  protected void disconnect(DataProviderProxy dataProvider,
      Map<String, AbstractDdcPropertyGenerator> generators) {
    btrMiddleware.command_Disconnect();
    for (AbstractDdcPropertyGenerator generator : generators.values()) {
      generator.onDisconnection();
    }
  }

  /**
   * Only requests a stop; the story loop sees it at its next isEnded() check, which may come up to
   * one sleep later.
   */
  public void end() {
    mMustStop = true;
  }

  public TestBtrMiddleware getBtrMiddleware() {
    return btrMiddleware;
  }

  public boolean isEnded() {
    return mMustStop;
  }

  /**
   * Clears the stop flag before running, so an end() called before start() is discarded.
   */
  public void run() {
    mMustStop = false;
    story();
  }

  /**
   * Null data is ignored, which lets generators such as the radio ID one return null on ticks with
   * nothing to send. A non-empty stringValue replaces the numeric value, so each update carries
   * one or the other. The record's timestamp field is not part of the update: only the name and
   * the chosen value reach the middleware, one property per call.
   */
  protected void sendData(DataProviderProxy dataProvider,
      AbstractDdcPropertyGenerator.MyDdcData data) {
    if (data == null) {
      return;
    }
    DQData value = new DQData(data.value);

    if (data.stringValue.isEmpty() == false) {
      value = new DQData(data.stringValue);
    }
    ArrayList<TimedValue> arrayList = new ArrayList<>();
    arrayList.add(new TimedValue(value, new NamedProperty(null, data.name), false));
    btrMiddleware.command_OnPropertyUpdate(arrayList);
  }

  /**
   * Sends the currentRBTTimestamp record first so that it comes before the other properties of the
   * tick. The loop then asks every generator, that one included, for its next data. A map without
   * a timestamp generator makes this throw.
   */
  protected void sendDataSample(DataProviderProxy dataProvider,
      Map<String, AbstractDdcPropertyGenerator> generators, int currentTimestamp) {
    sendData(dataProvider, generators.get(PROP_CURRENT_RBT_TIMESTAMP).getNextData(currentTimestamp));
    for (AbstractDdcPropertyGenerator generator : generators.values()) {
      sendData(dataProvider, generator.getNextData(currentTimestamp));
    }
  }

  /**
   * Runs on this thread from run(); a stop request takes effect only where the implementation
   * checks isEnded().
   */
  protected abstract void story();

  /**
   * An interrupt is printed and swallowed, so the sleep just ends early and the caller carries on.
   * Stopping relies on end(), not on interruption.
   */
  protected void simpleSleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
