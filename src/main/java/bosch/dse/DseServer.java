/*
 * Singleton front end to the native DseModule library: a static block loads the library, and the
 * single instance is created when the class loads. init checks its arguments and the native state,
 * wraps the radio middleware in a DDCDataProvider and passes it to initNative. The real-time and
 * trip-archive servers are handed out only once the native side reports that it is initialised.
 * deinit shuts the native side down and removes the real-time listeners, and each GPS fix is
 * passed to native code as primitive values.
 */
package bosch.dse;

import android.content.Context;
import android.location.Location;

import bosch.dse.btr.BtrConnector;
import bosch.dse.btr.BtrMiddlewareAbstraction;
import bosch.dse.btr.DDCDataProvider;
import bosch.dse.btr.DdcMiddlewareDelegate;
import bosch.dse.realtime.RealTimeServer;
import bosch.dse.triparchive.TripArchiveServer;

import com.dralelix.sdk.core.ApplicationContextException;
import com.belvanor.radiosdk.RadioManager;

public final class DseServer {

    private static DseServer instance;
    private RealTimeServer realTimeInstance;
    private TripArchiveServer tripArchiveInstance;

    private static final String TAG = "DseServerJava";

    private DseServer() {
        realTimeInstance = new RealTimeServer();
        tripArchiveInstance = new TripArchiveServer();
    }

    static {
        System.loadLibrary("DseModule");
    }

    private BtrConnector initDP(BtrMiddlewareAbstraction middleware, Context context) throws ApplicationContextException {
        return new DDCDataProvider(middleware);
    }

    public native boolean deleteDatabase(String dsePath);

    public void deinit() {
        deinitNative();
        realTimeInstance.removeAllListeners();
    }

    public final RealTimeServer getRealTimeDataServer() {
        if (isInitialized()) {
            return this.realTimeInstance;
        } else {
            return null;
        }
    }

    public final TripArchiveServer getTripArchiveServer() {
        if (isInitialized()) {
            return this.tripArchiveInstance;
        } else {
            return null;
        }
    }

    public boolean init(Context context, boolean verbose, int threadCount, String dsePath) {
        try {
            // The context is set only if none exists yet; a context that is already set is kept.
            if (RadioManager.getContext() == null) {
                RadioManager.setContext(context);
            }
            BtrMiddlewareAbstraction middleware = new DdcMiddlewareDelegate(RadioManager.getInstance(2000));
            return init(context, verbose, threadCount, dsePath, middleware);
        } catch (ApplicationContextException e) {
            return false;
        }
    }

    public boolean isInitialized() {
        return isInitializedNative();
    }

    private native void deinitNative();

    private native boolean initNative(boolean verbose, int threadCount, String dsePath, BtrConnector btrConnector);

    private native boolean isInitializedNative();

    private native void setGpsPositionNative(double latitude, double longitude, double accuracy, long time);

    public static DseServer getInstance() {
        return instance;
    }

    public void setGpsPosition(Location location) {

        // The float accuracy is widened to double to match the native signature.
        setGpsPositionNative(location.getLatitude(), location.getLongitude(), (double) location.getAccuracy(), location.getTime());
    }

    static {
        // Static initialisers run in textual order, so this runs after loadLibrary and the library
        // is loaded before the constructor runs.
        instance = new DseServer();
    }

    @SuppressWarnings("CheckStyle")
    public boolean init(Context context, boolean verbose, int threadCount, String dsePath, BtrMiddlewareAbstraction middleware) {
        // Returns false without any native call when threadCount is zero or negative, when dsePath
        // is blank, or when the server is already initialised; a null dsePath throws here.
        if (threadCount > 0 && !dsePath.trim().isEmpty() && !isInitialized()) {
            try {
                return initNative(verbose, threadCount, dsePath, initDP(middleware, context));
            } catch (ApplicationContextException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

}
