/*
 * A single shared instance is registered as listener on hardware modules, protocol handlers and
 * server requests, and routes events between them. Raw data from a hardware module goes to the
 * unit's protocol handler, and onDataSent sends protocol output back through the unit's hardware
 * module. Discovery runs in order: onDeviceDiscovered creates the unit and schedules a server
 * request, then onRequestReady picks the hardware module, protocol handler and object, and then
 * onObjectLoaded announces the object. Connection changes update the unit and its object, notify
 * DQManager, and post object listener callbacks to a private background thread.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.util.SdkLog;

import java.util.List;
import java.util.Map;
import java.util.Set;

enum CoreLogic implements DiscoveryListener, ProtocolHandlerListener, HardwareModuleListener, ServerRequestListener {
    MAIN_INSTANCE;

    /**
     * Started in the constructor. Its looper runs every posted listener callback one at a time in
     * posting order, off the thread that delivered the event.
     */
    private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.CoreLogic.mHandlerThread");
    private Handler mHandler;

    CoreLogic() {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }


    /**
     * The protocol handler is the one onRequestReady assigned to the unit. Units that are null or
     * not ready are only logged.
     */
    @Override
    public void onUnitConnected(HardwareModule hm, DeviceUnit dqUnit) {
        if(dqUnit != null && dqUnit.isReady()){
            dqUnit.protocolHandler.onConnect(dqUnit);
        } else {
            SdkLog.error("CoreLogic", "Received onConnection() for a null or not ready DQUnit: {}", dqUnit);
        }
    }

    @Override
    public void onUnitDisconnected(HardwareModule hm, DeviceUnit dralelixUnit) {
        if (dralelixUnit != null && dralelixUnit.isReady()) {
            dralelixUnit.protocolHandler.onUnitDisconnected(dralelixUnit);
        } else {
            SdkLog.error("CoreLogic", "Received onDisconnection() for a null or not ready DQUnit: {}", dralelixUnit);
        }
    }


    @Override
    public void onDiscoveryError(DQError err) {
        SdkLog.error("CoreLogic", err.message);
        DQManager.MAIN_INSTANCE.onDiscoveryError(err);
    }

    @Override
    public void onDataReceived(HardwareModule ignored, DeviceUnit dqUnit, byte[] data){
        if (dqUnit != null && dqUnit.isReady()) {
            dqUnit.protocolHandler.onData(dqUnit, data);
        } else {
            SdkLog.severe("CoreLogic", "Received onDataReceived() for a null or not ready DQUnit: {}", dqUnit);
        }
    }

    /**
     * The unit is marked disconnected before the object recomputes its own status, so that
     * onUnitStatusChanged sees the new unit state.
     */
    @Override
    public void onChannelDisconnected(ProtocolHandler ignored, DeviceUnit dralelixUnit) {
        if (dralelixUnit == null) {
            SdkLog.error("CoreLogic", "Received onDQUnitDisonnected() for a null dralelixUnit");
            return;
        }

        dralelixUnit.connected = false;
        final DQObject dralelixObject = SdkManager.MAIN_INSTANCE.findObject(dralelixUnit.serialNumber);

        if (dralelixObject == null || !dralelixObject.isReady()) {
            SdkLog.error("CoreLogic", "Received onDisconnection() for a dralelixUnit referring to null or not ready DQObject: {}", dralelixObject);
            return;
        }

        boolean oldStatus = dralelixObject.connected;

        dralelixObject.onUnitStatusChanged(dralelixUnit);

        // Notifies only on a real transition from connected to disconnected. If the object was
        // already disconnected, or another unit keeps it connected, nothing is reported.
        if (!oldStatus || dralelixObject.connected) {
            return;
        }

        DQManager.MAIN_INSTANCE.onObjectDisconnected(dralelixObject);

        if (dralelixObject.listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dralelixObject.listener.onDisconnection();
                }
            });
        }
    }

    /**
     * Any hardware error on a ready unit is handled by disconnecting that unit, and the error
     * itself is only logged.
     */
    @Override
    public void onUnitError(HardwareModule hw, DeviceUnit dralelixUnit, DQError err) {
        if(dralelixUnit != null && dralelixUnit.isReady()){
            SdkLog.error("CoreLogic", "HardwareModule {} threw an error communicating with unit {}: {}", hw.getClass().getName(), dralelixUnit.unitId, err.message);
            dralelixUnit.disconnect();
        } else {
            SdkLog.error("CoreLogic", "Received onHardwareError() (Error: {}) for a null or not ready DQUnit: ", err.message, dralelixUnit);
        }
    }

    /**
     * Looks up the object by the unit's serialNumber, which onRequestReady set to the object id.
     */
    @Override
    public void onChannelProperties(ProtocolHandler informer, DeviceUnit unit, List<BaseProperty> properties) {
        DQObject dqObject = SdkManager.MAIN_INSTANCE.findObject(unit.serialNumber);

        if (dqObject == null) {
            SdkLog.error("CoreLogic", "Received properties for unregistered object ({})", unit.serialNumber);
            return;
        }

        if (properties != null) {
            // The properties are registered first, so that both the connect request and the update
            // notification below see them.
            dqObject.registerUnit(unit, properties);
            // A connected object gets this unit connected too. Otherwise the new properties are
            // reported as an update through DQManager and the listener.
            if(dqObject.connected){
                if(!unit.connect()){
                    SdkLog.debug("CoreLogic", "Connect request to unit {} failed", unit.unitId);
                }
            } else {
                DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(dqObject);
                if (dqObject.listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dqObject.listener.onPropertiesUpdated();
                        }
                    });
                }
            }

            if (dqObject.isReady()){
                SdkLog.info("CoreLogic", "DQObject ({}) received new properties", unit.serialNumber);
            }
            else{
                SdkLog.info("CoreLogic", "DQObject ({}) ) received properties but it is not yet ready", unit.serialNumber);
            }
        } else {
            SdkLog.error("CoreLogic", "Trying to register a null list of  DQProperties for DQObject (Name: {} , id:{})", dqObject.getName(), dqObject.getId());
        }
    }

    /**
     * Logs each record of each property before handing the whole map to the object.
     */
    @Override
    public void onPropertiesReceived(DQObject dralelixObject, Map<BaseProperty, List<DQData>> data) {
        Set<BaseProperty> keys = data.keySet();
        for (BaseProperty prop : keys){
            for(DQData rec : data.get(prop)){
                SdkLog.info("CoreLogic", rec.getString());
            }
        }

        dralelixObject.onDataReceivedFromUnit(data);
    }

    @Override
    public void onRequestAcked(DQObject dralelixObject, Packet key) {
        dralelixObject.onRequestAcked(key);
    }

    @Override
    public void onRequestAckError(DQObject dralelixObject, Packet key, DQError err) {
        dralelixObject.onRequestAckError(key, err);
    }

    /**
     * Returns the hardware module's own send result, so a false return reaches the protocol
     * handler unchanged.
     */
    @Override
    public boolean onDataSent(DeviceUnit dralelixUnit, byte[] data) {
        return dralelixUnit.hardwareModule.send(dralelixUnit, data);
    }

    @Override
    public void onChannelError(ProtocolHandler informer, DeviceUnit dralelixUnit, DQError err) {
        SdkLog.error("CoreLogic", err.message);
    }

    /**
     * Mirror of onChannelDisconnected: the unit is marked connected before the object recomputes
     * its status.
     */
    @Override
    public void onChannelConnected(ProtocolHandler informer, DeviceUnit dralelixUnit) {
        if (dralelixUnit == null) {
            SdkLog.error("CoreLogic", "Received onDQUnitConnected() for a null dralelixUnit");
            return;
        }

        dralelixUnit.connected = true;
        final DQObject dralelixObject = SdkManager.MAIN_INSTANCE.findObject(dralelixUnit.serialNumber);

        if (dralelixObject == null || !dralelixObject.isReady()) {
            SdkLog.error("CoreLogic", "Received onConnection() for a dralelixUnit referring to null or not ready DQObject: {}", dralelixObject);
            return;
        }

        boolean oldStatus = dralelixObject.connected;

        dralelixObject.onUnitStatusChanged(dralelixUnit);

        // On the first connection of the object, a connect event is reported. If it was already
        // connected through another unit, the extra unit is reported as a properties update
        // instead.
        if (!oldStatus) {
            DQManager.MAIN_INSTANCE.onObjectConnected(dralelixObject);
            if (dralelixObject.listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dralelixObject.listener.onConnectionEstablished();
                    }
                });
            }
        } else if (oldStatus) { // It was already connected
            DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(dralelixObject);
            if (dralelixObject.listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dralelixObject.listener.onPropertiesUpdated();
                    }
                });
            }
        }
    }

    /**
     * The same serial reuses its unit and adds the new hardware id to its channels. The scheduled
     * server request answers later through onRequestReady.
     */
    @Override
    public void onDeviceDiscovered(String serialNumber, ValueWrapper id) {
        SdkLog.info("CoreLogic", "DQUnit discovered (serial: {} , HW ID: {})", serialNumber, id);

        DeviceUnit dralelixUnit = SdkManager.MAIN_INSTANCE.getOrCreateUnit(serialNumber);
        dralelixUnit.channels.add(id);

        ServerRequestManager.MAIN_INSTANCE.scheduleRequest(serialNumber);
    }

    /**
     * Synchronized, like onObjectLoaded, so that server answers are handled one at a time.
     */
    @Override
    public synchronized void onRequestReady(String serialNumber, String objectId, List<Integer> dralelixModuleIds, List<Integer> dralelixProtocolIds) {
        SdkLog.info("CoreLogic", "DQUnit info received (serial: {} , DQObject ID: {})", serialNumber, objectId);

        DeviceUnit dralelixUnit = SdkManager.MAIN_INSTANCE.findUnit(serialNumber);

        if (dralelixUnit == null) {
            SdkLog.error("CoreLogic", "Received info for nonexistant DQUnit ({})", serialNumber);
            return;
        }
        // From here the unit's serialNumber field holds the object id, which the other callbacks
        // pass to findObject.
        dralelixUnit.serialNumber = objectId;

        if (dralelixModuleIds != null && dralelixModuleIds.size() > 0 && dralelixProtocolIds != null && dralelixProtocolIds.size() > 0) {

            HardwareModule preferredModule = null;
            // Module ids are tried in server order, and the first one that is connected and
            // enabled wins. Ids with no module, modules that are not connected and disabled
            // modules are skipped. For example, with ids [3, 7], where module 3 is not connected
            // and module 7 is connected and enabled, module 7 is chosen.
            for(Integer hdid : dralelixModuleIds){
                HardwareModule hwModule = SdkManager.MAIN_INSTANCE.hardwareModules.get(hdid);
                if(hwModule == null){
                    SdkLog.warn("CoreLogic", "HwModule with id '{}' was specified by server, but there is no HardwareModule with this id", hdid);
                    continue;
                }
                if(hwModule.isConnected()){
                    if(hwModule.getDeviceInfo() != null && hwModule.getDeviceInfo().enabled){
                        SdkLog.warn("CoreLogic", "HardwareModule {}  (id '{}') was specified by server and it is available, chosing it as preferred", hwModule.getClass().getName(), hdid);
                        preferredModule = hwModule;
                        break;
                    } else {
                        SdkLog.warn("CoreLogic", "HardwareModule {} (id '{}') was specified by server and is available but user explicitly disabled it, discarding it", hwModule.getClass().getName(), hdid);
                        continue;
                    }
                } else {
                    SdkLog.warn("CoreLogic", "HardwareModule {} (id '{}') was specified by server but it is not available, discarding it", hwModule.getClass().getName(), hdid);
                }
            }

            if (preferredModule != null) {
                dralelixUnit.hardwareModule = preferredModule;
                // Registering this instance routes the module's connect, data and error events
                // back into the callbacks above.
                dralelixUnit.hardwareModule.setListener(this);
            } else {
                SdkLog.error("CoreLogic", "No preferred hardware module found for DQUnit ({})", serialNumber);
                return;
            }

            // Only the first protocol id from the server is used.
            Integer dqptId = dralelixProtocolIds.get(0);

            ProtocolHandler driverModule = SdkManager.MAIN_INSTANCE.channels.get(dqptId);
            if (driverModule != null) {
                dralelixUnit.protocolHandler = driverModule;
                dralelixUnit.protocolHandler.setListener(this);
            } else {
                SdkLog.error("CoreLogic", "No preferred driver module found for DQUnit ({})", serialNumber);
                return;
            }

            // The object is created or fetched before the unit is offered to the protocol handler,
            // so that onChannelProperties can find it by id.
            DQObject dralelixObject = SdkManager.MAIN_INSTANCE.getOrCreateObject(objectId);

            dralelixUnit.protocolHandler.onUnitAvailable(dralelixUnit);

            // An object that is not yet ready triggers a server request that ends in
            // onObjectLoaded or onObjectFailed. A ready object is announced at once.
            if(!dralelixObject.isReady())
                ServerRequestManager.MAIN_INSTANCE.requestObjectInfo(objectId);
            else {
                DQManager.MAIN_INSTANCE.onNewObjectDiscovered(dralelixObject);
            }

        } else {
            SdkLog.warn("CoreLogic", "No suitable HW/DRV module found for DQUnit {} (Obj ID: {})", serialNumber, objectId);
        }
    }

    @Override
    public synchronized void onObjectLoaded(DQObject dralelixObject) {
        SdkLog.info("CoreLogic", "DQObject info received (id: {}, name: {}, lat: {}, lon: {})", dralelixObject.getId(), dralelixObject.getName(), dralelixObject.getLatitude(), dralelixObject.getLongitude());

        // Announces the registered entry for that id rather than the instance passed in.
        DQObject dralelixObjectEntry = SdkManager.MAIN_INSTANCE.findObject(dralelixObject.getId());

        if (dralelixObjectEntry != null) {
            DQManager.MAIN_INSTANCE.onNewObjectDiscovered(dralelixObjectEntry);
        } else {
            SdkLog.severe("CoreLogic", "Received info for nonexistant DQObject ({})", dralelixObject.getId());
        }
    }

    @Override
    public void onObjectFailed(String id, DQError err) {
        // Only error code 1 removes the object and reports a new code 1 error to DQManager. Every
        // other code is just logged.
        switch (err.errorCode){
            case 1:
             SdkLog.info("CoreLogic", err.message);
             SdkManager.MAIN_INSTANCE.removeObject(id);
             DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(1, "Requesting info for object " + id));
             break;
            default:
             SdkLog.severe("CoreLogic", "Unhandled error: {} (code {})", err.message, err.errorCode);
        }
    }
}
