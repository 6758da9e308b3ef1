/*
 * Replays vehicle data read from a CSV stream in a loop. Each pass publishes a fixed radio ID,
 * then sends one CSV row per second preceded by a running timestamp, optionally pushes that row's
 * location as the simulated GPS position, and ends with a second radio ID value. The default
 * generators are cleared, so only CSV content and these fixed values are sent. Rows are parsed
 * once in the constructor and replayed until end(), after which the story disconnects.
 */
package bosch.dse.sim.stories;

import android.location.Location;

import bosch.dse.DseServer;
import bosch.dse.btr.DataProviderProxy;
import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;
import bosch.dse.sim.utils.CsvDataSample;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class CsvReplayStory extends AbstractBtrMiddlewareStory {
  /**
   * Hex text in the same two-digits-per-byte form that RadioIdPropertyGenerator produces, sent as
   * the radio ID at the start of every pass.
   */
  public static final String ENCODED_VIN = "726164696F5F67697573657070650000002020202020202020202020202020202020202020202020";

  private List<CsvDataSample> mDatasamples;
  private boolean mSimulateGps;

  public CsvReplayStory(DataProviderProxy dataProvider, InputStream csvStream) {
    super(dataProvider);
    internalInit(csvStream, true, Integer.MAX_VALUE);
  }

  public CsvReplayStory(DataProviderProxy dataProvider, InputStream csvStream, boolean simulateGps) {
    super(dataProvider);
    internalInit(csvStream, simulateGps, Integer.MAX_VALUE);
  }

  public CsvReplayStory(DataProviderProxy dataProvider, InputStream csvStream, boolean simulateGps,
      int maxSamples) {
    super(dataProvider);
    internalInit(csvStream, simulateGps, maxSamples);
  }

  private void internalInit(InputStream csvStream, boolean simulateGps, int maxSamples) {
    mGenerators.clear();
    mSimulateGps = simulateGps;
    mDatasamples = readSamplesFromStream(csvStream, maxSamples);
  }

  /**
   * The header line counts toward maxSamples, so a value of 10 yields at most 9 rows. Rows whose
   * CAN data is missing are dropped silently. Closing the Scanner also closes the caller's stream.
   */
  private List<CsvDataSample> readSamplesFromStream(InputStream csvStream, int maxSamples) {
    List<CsvDataSample> result = new ArrayList<>();
    Scanner scanner = new Scanner(csvStream);
    int line = 0;
    while ((scanner.hasNextLine()) && (line < maxSamples)) {
      String csvLine = scanner.nextLine();
      // the first line is the CSV header
      if (line > 0) {
        try {
          result.add(new CsvDataSample(csvLine));
        } catch (CsvDataSample.CanDataMissingException e) {
        }
      }
      line++;
    }
    scanner.close();
    return result;
  }

  /**
   * The tick travels as the value; the record's own timestamp of -1 is not forwarded by sendData.
   */
  private void sendRbtTimestamp(long rbtTimestamp) {
    sendData(mDataProvider,
        new AbstractDdcPropertyGenerator.MyDdcData(PROP_CURRENT_RBT_TIMESTAMP, rbtTimestamp, "",
            -1));
  }

  @Override
  protected void story() {
    simpleSleep(5000);
    // An empty map, so connect and disconnect notify no generators.
    Map<String, AbstractDdcPropertyGenerator> generators = new HashMap<>();
    connect(mDataProvider, generators);
    {
      // Keeps counting across passes and is never reset, so the second pass continues where the
      // first one ended.
      long rbtTimestamp = 1;
      while (isEnded() == false) {
        sendData(mDataProvider,
            new AbstractDdcPropertyGenerator.MyDdcData(PROP_RADIO_ID, 0, ENCODED_VIN, 0));
        for (CsvDataSample sample : mDatasamples) {
          // Checked per row and per property, so end() can leave a row half sent; the closing
          // radio ID is still sent before the outer loop exits.
          if (isEnded() == true) {
            break;
          }
          simpleSleep(1000);
          sendRbtTimestamp(rbtTimestamp);
          for (AbstractDdcPropertyGenerator.MyDdcData data : sample.getDataList()) {
            if (isEnded() == true) {
              break;
            }
            // Overwrites each record's timestamp with the running tick.
            data.timestamp = rbtTimestamp;
            sendData(mDataProvider, data);
          }
          // The location goes both to the server's GPS setter and to the default EventBus for its
          // subscribers.
          if (mSimulateGps) {
            Location androidLocation = sample.getLocation();
            DseServer.getInstance().setGpsPosition(androidLocation);
            EventBus.getDefault().post(androidLocation);
          }
          rbtTimestamp++;
        }
        sendData(mDataProvider,
            new AbstractDdcPropertyGenerator.MyDdcData(PROP_RADIO_ID, 0, "722020202020", 0));
        // With no rows, this 100 ms pause is the only delay between radio ID pairs.
        simpleSleep(100);
      }
    }
    disconnect(mDataProvider, generators);
  }
}
