/*
 * Base for simulated property sources: stories call getNextData once per tick to get a MyDdcData
 * record. They call onConnection and onDisconnection around each connection so that sources can
 * reset.
 */
package bosch.dse.sim.generators;

public class AbstractDdcPropertyGenerator {
  public static class MyDdcData {
    public String name;
    public long timestamp;
    public double value;
    /**
     * When this is non-empty, the story sender publishes it instead of value.
     */
    public String stringValue;

    public MyDdcData(String name, double value, String stringValue, long timestamp) {
      this.name = name;
      this.timestamp = timestamp;
      this.value = value;
      this.stringValue = stringValue;
    }
  }

  /**
   * Always throws unless a subclass overrides it.
   */
  public MyDdcData getNextData(int currentTimestamp) {
    throw new UnsupportedOperationException();
  }

  public void onConnection() {
  }

  public void onDisconnection() {
  }
}
