/*
 * Connects radio middleware callbacks to DataProviderProxy. The constructor registers this object
 * as a connection listener, and registerToBtr and unregisterToBtr add and remove it as a property
 * subscriber. Each property update, buffered or not, is flattened into four parallel arrays that
 * are reused across calls, then passed to the proxy together with the element count. The proxy
 * also supplies the requested property names the first time they are asked for. Connection,
 * disconnection and error events are passed on to the proxy.
 */
package bosch.dse.btr;

import com.dralelix.sdk.core.DQError;
import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.ReadType;
import com.belvanor.radiosdk.ResultCode;
import com.belvanor.radiosdk.TimedValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DDCDataProvider implements BtrConnector,DDCConnectionListener,PropertySubscriber {

    private static final String TAG = "DDCDataProvider";
    /**
     * getReadType returns this value, which asks the middleware for onChange reads.
     */
    private static final ReadType READ_TYPE = ReadType.onChange;
    private final BtrMiddlewareAbstraction btrMiddleware;
    private static final int CURRENT_TIME_INTERVAL_MILLIS = 1000;
    /**
     * These are parallel scratch arrays: index i holds the value, name, string and timestamp of
     * the i-th TimedValue. They only ever grow, so after a larger batch they can be longer than
     * the current one, and entries past the count are stale.
     */
    private double[] mDoubleValuesArray;
    private final HashSet<String> requestedProperties;
    private String[] mPropertiesNameArray;
    private String[] mStringValuesArrays;
    private long[] mTimestampsArray;
    private static final boolean REALTIME_MODE = true;

    @Override
    public boolean isBtConnected() {
        return btrMiddleware.getConnectionStatus();
    }

    @Override
    public ReadType getReadType() {
        return READ_TYPE;
    }

    @Override
    public void onJsonConfigVersionFailed() {

    }

    @Override
    public HashSet<String> getRequestedPropertiesName() {
        // Names are fetched from the proxy only while the set is empty, so if the proxy returns
        // none it is asked again on the next call; duplicate names collapse into one entry in the
        // set.
        if (requestedProperties.isEmpty()) {
            final String[] properties = DataProviderProxy.getInstance().getRequestedPropertiesName();
            requestedProperties.addAll(Arrays.asList(properties));
        }
        return requestedProperties;
    }

    @Override
    public long getBufferSize() {
        return 0;
    }

    @Override
    public long getCurrentTimer() {
        return CURRENT_TIME_INTERVAL_MILLIS;
    }


    public DDCDataProvider(BtrMiddlewareAbstraction btrMiddleware) {
        super();
        if (btrMiddleware == null) {
            throw new IllegalArgumentException("BtrMiddleware cannot be null");
        }
        this.btrMiddleware = btrMiddleware;
        requestedProperties = new HashSet<String>();
        this.btrMiddleware.setDDCConnectionListener(this);
    }

    @Override
    public void onBufferedPropertyUpdate(List<TimedValue> data){
        callUpdateNative(data,true);
    }
    @Override
    public void onConnection() {
        // Connection events go straight to the proxy singleton; this class keeps no connection
        // state of its own.
        DataProviderProxy.getInstance().onConnection();
    }
    @Override
    public void onDisconnection() {
        DataProviderProxy.getInstance().onDisconnection();
    }
    @Override
    public void onError(DQError error) {
        String message = "onError (" + error.errorCode + ") " + error.message;
        DataProviderProxy.getInstance().onError(error.errorCode, error.message);
    }
    @Override
    public void onFirmwareVersion(String str, int i) {
        String message = "onFirmwareVersion(" + str + "," + Integer.toString(i) + ")";
    }
    @Override
    public void onPropertyUpdate(List<TimedValue> list) {
        callUpdateNative(list, false);
    }

    @Override
    public void onSoftwareAboutInfo(String s1, String s2, int i, String s3) {
        String message = "onSoftwareAboutInfo(" + s1 + "," + s2 + "," + Integer.toString(i) + "," + s3 + ")";
    }
    @Override
    public void registerToBtr() {
        final ResultCode ddcResult = btrMiddleware.setDDCPropertyListener(this);
        if (ddcResult == ResultCode.SUCCEDED) {
            String message = "Registering to BTR. Status " + ddcResult;
        } else {
            String message = "Registering to BTR. Status " + ddcResult;
        }
    }
    @Override
    public void unregisterToBtr() {
        final ResultCode ddcResult = btrMiddleware.unregisterListener(this);
        if (ddcResult == ResultCode.SUCCEDED) {
            String message = "Unregistering from BTR. Status " + ddcResult;
        } else {
            String message = "Unregistering from BTR. Status " + ddcResult;
        }
    }

    private void callUpdateNative(List<TimedValue> list, boolean isBuffered) {
        // The arrays are reallocated only when the batch is larger than they are. For example,
        // after a batch of 8, a batch of 5 reuses them and a batch of 10 replaces all four with
        // arrays of length 10.
        if (this.mDoubleValuesArray == null || this.mDoubleValuesArray.length < list.size()) {
            String message = "Reallocating vectors with new size:" + list.size();
            this.mDoubleValuesArray = new double[list.size()];
            this.mPropertiesNameArray = new String[list.size()];
            this.mStringValuesArrays = new String[list.size()];
            this.mTimestampsArray = new long[list.size()];
        }

        copyDdcDataValueToArrays(list, this.mDoubleValuesArray, this.mPropertiesNameArray, this.mStringValuesArrays,
                                        this.mTimestampsArray);
        // The count tells the proxy how many leading entries are valid, because the arrays can be
        // longer than this batch.
        if(isBuffered){
            DataProviderProxy.getInstance()
                    .onBufferedPropertyUpdate(this.mPropertiesNameArray,this.mDoubleValuesArray,this.mStringValuesArrays,this.mTimestampsArray,list.size());
        }else{
            DataProviderProxy.getInstance()
                    .onPropertyUpdate(this.mPropertiesNameArray,this.mDoubleValuesArray,this.mStringValuesArrays,this.mTimestampsArray,list.size());
        }
    }
    private void copyDdcDataValueToArrays(List<TimedValue> list, double[] doubleValues, String[] propertyNames,
                                          String[] stringValues, long[] timestamps) {
        // Only indices below list.size() are filled; an empty list copies nothing, and the arrays
        // keep their earlier contents.
        for (int i = 0; i < list.size(); i++) {
            doubleValues[i] = list.get(i).getDoubleValue();
            propertyNames[i] = list.get(i).getProperty().getName();
            stringValues[i] = list.get(i).getStringValue();
            timestamps[i] = list.get(i).getTimestamp();
        }
    }
}
