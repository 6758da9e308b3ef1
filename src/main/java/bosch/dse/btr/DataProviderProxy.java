package bosch.dse.btr;

/**
 * The native engine's side of the data path: DDCDataProvider hands it the engine's connection
 * events and the property updates it receives from the middleware, and asks it which properties
 * to subscribe. One instance per process; the library is loaded by DseServer.
 */
public final class DataProviderProxy {

    private static final DataProviderProxy instance = new DataProviderProxy();

    private DataProviderProxy() {
    }

    public static DataProviderProxy getInstance() {
        return instance;
    }

    /**
     * The names of the properties the engine needs.
     */
    public native String[] getRequestedPropertiesName();

    public native void onConnection();

    public native void onDisconnection();

    public native void onError(int errorCode, String message);

    /**
     * One value per index of the four arrays; only the first count entries are valid.
     */
    public native void onPropertyUpdate(String[] names, double[] values, String[] stringValues, long[] timestamps, int count);

    public native void onBufferedPropertyUpdate(String[] names, double[] values, String[] stringValues, long[] timestamps, int count);
}
