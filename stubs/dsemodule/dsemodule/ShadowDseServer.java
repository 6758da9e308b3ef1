package dsemodule;

import bosch.dse.btr.BtrConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of bosch.dse.DseServer (libDseModule): they reach DseModule.
 */
@Implements(className = "bosch.dse.DseServer", isInAndroidSdk = false)
public class ShadowDseServer {

    @Implementation
    protected boolean initNative(boolean verbose, int threadCount, String dsePath, BtrConnector btrConnector) {
        return DseModule.ENGINE.init(dsePath, btrConnector);
    }

    @Implementation
    protected void deinitNative() {
        DseModule.ENGINE.deinit();
    }

    @Implementation
    protected boolean isInitializedNative() {
        return DseModule.ENGINE.isInitialized();
    }

    @Implementation
    protected void setGpsPositionNative(double latitude, double longitude, double accuracy, long time) {
        DseModule.ENGINE.setGpsPosition(latitude, longitude, accuracy, time);
    }

    @Implementation
    protected boolean deleteDatabase(String dsePath) {
        return DseModule.ENGINE.deleteDatabase(dsePath);
    }
}
