/*
 * A narrow view of the radio middleware that covers listener registration, connection status and
 * signal configuration, so callers do not use RadioManager directly; DdcMiddlewareDelegate maps
 * each call to RadioManager.
 */
package bosch.dse.btr;

import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.ResultCode;

public interface BtrMiddlewareAbstraction {
    void saveSignalsConfiguration();
    void setDDCConnectionListener(DDCConnectionListener ddcConnectionListener);
    ResultCode setDDCPropertyListener(PropertySubscriber ddcPropertySubscriber);
    ResultCode unregisterListener(PropertySubscriber ddcPropertySubscriber);
    boolean getConnectionStatus();
}
