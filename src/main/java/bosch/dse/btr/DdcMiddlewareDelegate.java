/*
 * Implements BtrMiddlewareAbstraction by passing each call straight to the RadioManager given at
 * construction; DseServer builds it from RadioManager.getInstance(2000).
 */
package bosch.dse.btr;

import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ResultCode;

public class DdcMiddlewareDelegate implements BtrMiddlewareAbstraction {

    private RadioManager middleware;

    public DdcMiddlewareDelegate(RadioManager middleware) {
        this.middleware = middleware;
    }

    @Override
    public boolean getConnectionStatus() {
        return middleware.isConnected();
    }

    @Override
    public void saveSignalsConfiguration() {
        // saveSignalsConfiguration maps to a request for a buffered CAN subscription.
        middleware.requestBufferedCanSubscription();
    }

    @Override
    public void setDDCConnectionListener(DDCConnectionListener ddcConnectionListener) {
        // Connection listeners are added through addListener and property subscribers through
        // addPropertyListener, but both are removed through removeListener.
        middleware.addListener(ddcConnectionListener);
    }

    @Override
    public ResultCode setDDCPropertyListener(PropertySubscriber ddcPropertySubscriber) {
        return middleware.addPropertyListener(ddcPropertySubscriber);
    }

    @Override
    public ResultCode unregisterListener(PropertySubscriber ddcPropertySubscriber) {
        return middleware.removeListener(ddcPropertySubscriber);
    }

}
