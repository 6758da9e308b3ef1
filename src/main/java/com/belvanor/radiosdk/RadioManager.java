package com.belvanor.radiosdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.SparseArray;

import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DQManagerListener;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQObjectListener;
import com.dralelix.sdk.core.ApplicationContextException;
import com.dralelix.sdk.core.BaseProperty;
import com.dralelix.sdk.core.ConnectivityType;
import com.dralelix.sdk.core.OperationType;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RadioManager implements DQManagerListener, DQObjectListener,BTRDataConverterListener {

    final static String BASE_PATH = Environment.getExternalStorageDirectory().getPath()+"/DraleLix/";
    final static String UNIT_CONFIG_PATH = BASE_PATH+"UnitsConfiguration/";
    final static String UNIT_INFO_PATH = BASE_PATH+"UnitsInfo/";
    final static String OBJECT_INFO_PATH =  BASE_PATH+"ObjectsInfo/";
    final static String UNIT_NAME = "DelphiRBT";
    private static Context appContext = null;
    private static RadioManager instance = null;
    final private ReentrantLock lock = new ReentrantLock();
    private PropertySubscriber listener = null;
    private int failureCount = 0;
    private boolean stopped = false;
    private ReadScheduler session = null;
    private ConcurrentHashMap<PropertySubscriber, ReadScheduler> listenerSessions = null;
    boolean firstConnection = true;
    DQObject device = null;
    public CanParameterTable gateway = null;
    public String radioId = "";
    public String firmwareVersion = "";
    public int jsonConfigVersion = 335;
    static ConcurrentHashMap<Integer,DDCConnectionListener> listeners = null;
    public static int retryDelayMs = 2000;
    boolean connected;
    ConcurrentHashMap<String, LowLevelRequest> readRequests;

    RadioManager(int retry) throws ApplicationContextException {
        DQManager mng = DQManager.MAIN_INSTANCE;
        mng.releaseUnits();
        RadioConfigs.getApiVersion();
        // store the configuration matching the current API version for the radio object
        RadioConfigs.putPreference("DQObject-0100000000000003", RadioConfigs.readConfig(RadioConfigs.findConfigByTimestamp(RadioConfigs.getApiVersion())));
        scheduler = new ScheduledThreadPoolExecutor(1);
        retryDelayMs = retry;
        listeners = new ConcurrentHashMap<>();
        listenerSessions = new ConcurrentHashMap<>();
        readRequests = new ConcurrentHashMap<>();
        mng.setListener(this);
        ConnectivityType.Bluetooth_2_1.enabled = true;
        ConnectivityType.Bluetooth_LE.enabled = false;
        ConnectivityType.Mqtt.enabled = false;
        mng.registerModule(BluetoothHardwareModule.class);
        mng.registerModule(BTRDiscoverer.class);
        SparseArray<Class> units = new SparseArray<>();
        units.put(0,BTRDiscoverer.class);
        mng.registerModules(units);
        scheduler.schedule(connectTask,retry, TimeUnit.MILLISECONDS);
    }


    public static RadioManager getInstance(int retry) throws ApplicationContextException {
        if(instance == null)
            instance = new RadioManager(retry);
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public ResultCode removeListener(PropertySubscriber newListener) {
        if (newListener == null)
            return ResultCode.NULL_PAR;
        if (!isConnected())
            return ResultCode.NO_CONNECT;
        session.unsubscribe(listenerSessions,newListener);
        listenerSessions.remove(newListener);
        return ResultCode.SUCCEDED;
    }

    public String getRadioId() { return radioId; }

    public void scheduleConnect() {
        stopped = false;
        scheduler.schedule(connectTask,retryDelayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs connectTask only. Its queue holds each scheduled run wrapped in a future, which
     * remove(connectTask) would not find: the pending runs are dropped by clearing the queue.
     */
    private final ScheduledThreadPoolExecutor scheduler;
    private Runnable connectTask = new Runnable() {
        public void run() {
            if (device != null) {
                if (!device.connect()){
                    DQManager.MAIN_INSTANCE.startDiscovering();
                }
            }
            else {
                DQManager.MAIN_INSTANCE.startDiscovering();
            }
        }
    };

    @Override
    public void dataConversionCompleted(ConcurrentHashMap<BaseProperty, List<TimedValue>> convResults) {
        if (convResults == null || convResults.size() == 0)
            return;
        HashSet<TimedValue> cacheUpdates = new HashSet<>();
        synchronized (cacheUpdates) {
            for (BaseProperty bp : convResults.keySet()) {
                List<TimedValue> values = convResults.get(bp);
                for (TimedValue v: values) {
                    cacheUpdates.add(v);
                }
            }
        }
        synchronized (this) {
            for (ReadScheduler rs : listenerSessions.values()) {
                rs.dispatchUpdates(cacheUpdates, listenerSessions, findListener(listenerSessions, rs));
            }
            session.notifiedObservers.clear();
        }
    }

    public void requestBufferedCanSubscription() {
        byte[] dati = new byte[4];
        dati[0] = -1;
        dati[1] = -1;
        dati[2] = -1;
        dati[3] = -1;
        DQData data = new DQData(dati);
        device.writeData(data,"subscribeBufferedCANData",false);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            System.out.println(this.getClass().getName() + " is finalized and streams closing!");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println("All done!");
            super.finalize();
        }
    }

    @Override
    public void onConnectionFailed(DQError dqError) {
        scheduler.schedule(connectTask,retryDelayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCommandRequestACKed(DQObject device, OperationType operationType, Collection<? extends BaseProperty> collection) {

    }

    @Override
    public void onCommandRequestACKed(OperationType operationType, Collection<? extends BaseProperty> collection) {

    }

    @Override
    public void onCommandRequestACKError(DQObject device, OperationType operationType, Collection<? extends BaseProperty> collection, DQError error) {

    }

    @Override
    public void onWriteRequestACKed(DQObject device, Map<? extends BaseProperty, ? extends DQData> collection) {

    }

    @Override
    public void onWriteRequestACKError(DQObject device, Map<? extends BaseProperty, ? extends DQData> map, DQError error) {

    }

    void notifyJsonMismatch(String appJson, String fwJson) {
        System.out.println("Different JSON CONFIG FILE! RSDK: "+appJson+" RBT: "+fwJson);
        for (DDCConnectionListener x : listeners.values()) {
            x.onJsonConfigVersionFailed();
        }
    }

    @Override
    public void onDisconnection() {
        if(device != null && device.isConnected() && connected){
            device.disconnect();
            connected = false;
        }
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onDataReceived(DQObject dqObject, Map<BaseProperty, List<DQData>> map) {
        BTRDataConverter.getInstance().convert(map);
        Iterator<Map.Entry<BaseProperty,List<DQData>>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<BaseProperty, List<DQData>> entry = entries.next();
            if(entry.getKey().getPropertyName().equals("radioAPIVersion")) {
                byte[] b = entry.getValue().get(0).getRaw();
                Charset charset = Charset.forName("UTF-8");
                String fwJson = new String(b, charset);
                String appJson = RadioConfigs.getApiVersion();
                if (!appJson.equals(fwJson)) {
                    System.out.println("Different JSON CONFIG FILE! RSDK: "+appJson+" RBT: "+fwJson);
                    for (DDCConnectionListener x : listeners.values()) {
                        x.onJsonConfigVersionFailed();
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    System.out.println("JSON CONFIG ARE ALIGNED!");
                    String jsonCOnfigVer = RadioConfigs.findConfigByTimestamp(fwJson);
                    String newConfigVer = jsonCOnfigVer.replace("config_", "");
                    jsonConfigVersion = Integer.parseInt(newConfigVer);
                    for (DDCConnectionListener x : listeners.values()) {
                        x.onSoftwareAboutInfo(fwJson, appJson, jsonConfigVersion, "0.9.26");
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }else  if(entry.getKey().getPropertyName().equals("radioID")){
                byte[] b = entry.getValue().get(0).getRaw();
                this.radioId = new String(b);
                break;
            }else if(entry.getKey().getPropertyName().equals("radioSoftwareVersion")) {
                byte[] b = entry.getValue().get(0).getRaw();
                this.firmwareVersion = new String(b);
                String[] split = this.firmwareVersion.split("\u0004");
                int pin = Integer.valueOf(split[1].substring(0,4));
                for (DDCConnectionListener x : listeners.values()) {
                    x.onFirmwareVersion(firmwareVersion,pin);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCommandRequestACKError(OperationType operationType, Collection<? extends BaseProperty> collection, DQError error) {
    }

    @Override
    public void onWriteRequestACKError(Map<? extends BaseProperty, ? extends DQData> map, DQError error) {

    }

    @Override
    public void onWriteRequestACKed(Map<? extends BaseProperty, ? extends DQData> map) {

    }

    @Override
    public void onDataReceived(Map<BaseProperty, List<DQData>> map) {
    }

    @Override
    public void onConnectionEstablished() {

    }

    @Override
    public void onDiscoveryError(DQError dqError) {
        if (failureCount == 30) {
            failureCount = 0;
            connected = false;
            for (DDCConnectionListener x : listeners.values()) {
                x.onDisconnection();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else {
            DQManager.MAIN_INSTANCE.stopDiscovering();
            scheduler.getQueue().clear();
            scheduler.schedule(connectTask, retryDelayMs, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onPropertiesUpdated() {
    }

    @Override
    public void onErrorOccurred(DQError error) {
        System.out.println("ERROR "+error.toString());
    }

    @Override
    public void onObjectPropertiesUpdated(DQObject object) {
    }

    @Override
    public void onNewObjectDiscovered(DQObject dqObject) {
        if(dqObject.getName().equals(UNIT_NAME)) {
            this.device = dqObject;
            if (device != null && !device.isConnected()){
                DQManager.MAIN_INSTANCE.stopDiscovering();
                scheduler.getQueue().clear();
                device.connect();
            }
        }
    }


    @Override
    public void onObjectConnected(DQObject object) {
        if (object!=null && firstConnection==true) {
            object.requestRead("radioAPIVersion",false);
            long apiVersion,arrayApiVersion;
            apiVersion = Long.parseLong(RadioConfigs.getApiVersion());
            arrayApiVersion = Long.parseLong(RadioConfigs.getTimestamp("config_255"));
            if (apiVersion >= arrayApiVersion){
                object.requestSubscribe("realTimeCANDataArray",true);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
                object.requestSubscribe("bufferedCANDataArray",true);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
            }else {
                // this is for lower version
                object.requestSubscribe("realTimeCANData", true);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
                object.requestSubscribe("bufferedCANData", true);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
            }
            object.requestSubscribe("radioID", true);
            try {
                Thread.sleep(25);
            } catch (InterruptedException exc) {
                exc.printStackTrace();
            }
            object.requestRead("radioSoftwareVersion", true);
            firstConnection = false;
        }

        gateway = new CanParameterTable(device);
        failureCount = 0;
        session = new ReadScheduler(gateway,readRequests,Long.parseLong(RadioConfigs.getApiVersion()));
        session.setTransport(object);
        listenerSessions = new ConcurrentHashMap<>();
        connected = true;
        for (DDCConnectionListener x : listeners.values()) {
            x.onConnection();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onObjectConnectionFail(DQObject object, DQError error) {
        System.out.println("CONNECTION FAIL! 2 "+error.toString());
        scheduler.getQueue().clear();
        DQManager.MAIN_INSTANCE.stopDiscovering();
        DQManager.MAIN_INSTANCE.releaseUnits();
        RadioConfigs.putPreference("DQObject-0100000000000003", RadioConfigs.readConfig(RadioConfigs.findConfigByTimestamp(RadioConfigs.getApiVersion())));
        scheduler.schedule(connectTask,retryDelayMs, TimeUnit.MILLISECONDS);
        if (failureCount == 30) {
            failureCount = 0;
            connected = false;
            for (DDCConnectionListener x : listeners.values()) {
                x.onDisconnection();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onObjectDisconnected(DQObject object) {
        failureCount = 0;
        connected = false;
        session.shutdown();
        firstConnection = true;
        DQManager.MAIN_INSTANCE.releaseUnits();
        // The released object can't be connected again: the next attempt discovers the radio anew.
        device = null;
        RadioConfigs.putPreference("DQObject-0100000000000003", RadioConfigs.readConfig(RadioConfigs.findConfigByTimestamp(RadioConfigs.getApiVersion())));
        if (!stopped)
            scheduler.schedule(connectTask,retryDelayMs, TimeUnit.MILLISECONDS);
        for (DDCConnectionListener x : listeners.values()) {
            x.onDisconnection();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public Context provideApplicationContext() {
        return appContext;
    }

    public static void setContext(Context context) {
        RadioManager.appContext = context;
    }

    public void disconnect() {
            scheduler.getQueue().clear();
            DQManager.MAIN_INSTANCE.stopDiscovering();
            if(device != null && device.isConnected() && connected){
                connected = false;
                stopped = true;
                device.disconnect();
            }
    }

    public boolean isConnected() {
        return connected;
    }

    public ResultCode addListener(DDCConnectionListener connectoinListener) {
        if (connectoinListener == null)
            return ResultCode.NULL_PAR;
        if(!listeners.containsValue(connectoinListener)) {
            listeners.put(listeners.keySet().size(), connectoinListener);
        }
        return ResultCode.SUCCEDED;
    }

    public ResultCode addPropertyListener(PropertySubscriber newListener){
       synchronized (this) {
           if (newListener == null)
               return ResultCode.NULL_PAR;
           listener = newListener;
           if (isConnected()) {
               listenerSessions.put(newListener, session);
               session.startTimerFor(newListener);
               session.subscribe(listenerSessions);
           } else
               return ResultCode.NO_CONNECT;
           return ResultCode.SUCCEDED;
       }
    }

    public ResultCode writeDouble(String identifier, double value) {
        if(listener ==null)
            return ResultCode.NULL_PAR;
        if (!isConnected())
            return ResultCode.NO_CONNECT;
        if(identifier.equals(""))
            return ResultCode.WRONG_PAR;
        DQData data = new DQData(value);
        if(device!=null) {
            device.writeData(data,identifier,false);
            return ResultCode.SUCCEDED;
        }else
            return ResultCode.NULL_PAR;
    }

    public ResultCode writeBoolean(String identifier, Boolean value) {
        if(listener ==null)
            return ResultCode.NULL_PAR;
        if (!isConnected())
            return ResultCode.NO_CONNECT;
        if(identifier.equals(""))
            return ResultCode.WRONG_PAR;
        DQData data = new DQData(value.booleanValue());
        if(device!=null) {
            if(device.writeData(data,identifier,true)) {
                return ResultCode.SUCCEDED;
            }
            return ResultCode.NULL_PAR;
        }
        else
            return ResultCode.NULL_PAR;
    }

    public ResultCode writeBytes(String identifier, byte[] value) {
        if(listener ==null)
            return ResultCode.NULL_PAR;
        if (!isConnected())
            return ResultCode.NO_CONNECT;
        if(identifier.equals(""))
            return ResultCode.WRONG_PAR;
        DQData data = new DQData(value);
        if(device!=null) {
            device.writeData(data,identifier,false);
            return ResultCode.SUCCEDED;
        }else
            return ResultCode.NULL_PAR;
    }

    public static PropertySubscriber findListener(ConcurrentHashMap<PropertySubscriber, ReadScheduler> listenerSessions, ReadScheduler scheduler) {
        for (PropertySubscriber observer : listenerSessions.keySet()) {
            if (listenerSessions.get(observer).equals(scheduler))
                return observer;
        }
        return null;
    }
}
