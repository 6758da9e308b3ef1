package dsemodule;

import bosch.dse.btr.DataProviderProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of bosch.dse.btr.DataProviderProxy (libDseModule): what
 * DDCDataProvider receives from the middleware reaches DseModule.
 */
@Implements(value = DataProviderProxy.class, isInAndroidSdk = false)
public class ShadowDataProviderProxy {

    @Implementation
    protected String[] getRequestedPropertiesName() {
        return DseModule.requestedProperties();
    }

    @Implementation
    protected void onConnection() {
        DseModule.ENGINE.onConnection();
    }

    @Implementation
    protected void onDisconnection() {
        DseModule.ENGINE.onDisconnection();
    }

    @Implementation
    protected void onError(int errorCode, String message) {
    }

    @Implementation
    protected void onPropertyUpdate(String[] names, double[] values, String[] stringValues, long[] timestamps, int count) {
        DseModule.ENGINE.onPropertyUpdate(names, values, stringValues, count);
    }

    @Implementation
    protected void onBufferedPropertyUpdate(String[] names, double[] values, String[] stringValues, long[] timestamps, int count) {
        DseModule.ENGINE.onPropertyUpdate(names, values, stringValues, count);
    }
}
