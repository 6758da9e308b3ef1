/*
 * Holds one RadioManager handle for the whole process, fetched with the argument 2000 on the first
 * getInstance call, and passes start, stop, status, device id and listener registration on to it.
 * The static connected flag records what start and stop last requested. It is separate from
 * isRadioConnected, which asks the middleware itself.
 */
package app.radio.connection;

import com.dralelix.sdk.core.ApplicationContextException;
import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ResultCode;

public class RadioConnectionManager {

    private RadioManager radioMiddleware;
    private static volatile RadioConnectionManager instance;
    private static boolean connected;
    private RadioConnectionManager()
    {
        try {
            radioMiddleware = RadioManager.getInstance(2000);
            connected = true;
        } catch (ApplicationContextException e) {
            e.printStackTrace();
        }
    }

    public static RadioConnectionManager getInstance()
    {
        // This first check is not synchronized; createInstance repeats it under the class lock, so
        // only one instance is ever built.
        if(instance==null){
            instance = createInstance();
        }
        return instance;
    }

    private synchronized static RadioConnectionManager createInstance() {
        if (instance == null) {
            instance = new RadioConnectionManager();
        }
        return instance;
    }

    public static boolean isConnected() {
        return connected;
    }

    public void stop(){
        connected = false;
        radioMiddleware.disconnect();
    }

    public boolean isRadioConnected(){
        return radioMiddleware.isConnected();
    }

    public String getDeviceInfo() { return radioMiddleware.getRadioId(); }

    /**
     * scheduleConnect only schedules the connection, yet connected becomes true at once, before
     * the link is actually up.
     */
    public void start() {
        radioMiddleware.scheduleConnect();
        connected = true;
    }

    public ResultCode registerListener(DDCConnectionListener ddcConnectionListener) {
        return radioMiddleware.addListener(ddcConnectionListener);
    }
}
