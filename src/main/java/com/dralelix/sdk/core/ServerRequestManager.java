/*
 * Schedules per-unit server requests and loads object information through a single enum instance.
 * scheduleRequest posts a DelayedRequest on a private handler thread, which picks hardware module
 * and protocol handler ids from the unit id and passes them to the listener. requestObjectInfo
 * serves object info from a stored preference when it applies, and otherwise downloads it, caching
 * it on success or reporting failure. Two copy-on-write lists of in-flight ids keep a unit from
 * being queued twice on either path.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.util.SdkLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

enum ServerRequestManager {
    MAIN_INSTANCE;

    private static String logTag = "ServerRequests";
    ServerRequestListener listener = CoreLogic.MAIN_INSTANCE;
    CopyOnWriteArrayList<String> pendingSends;
    CopyOnWriteArrayList<String> pendingInfoRequests;
    private HandlerThread handlerThread;
    private Handler handler;

    ServerRequestManager() {
        pendingSends = new CopyOnWriteArrayList<String>();
        pendingInfoRequests = new CopyOnWriteArrayList<String>();
        handlerThread = new HandlerThread("com.dralelix.sdk.core.ServerRequests.mHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns false if the id is already queued. If the handler is still null after about a second
     * of 100 ms sleeps, the id is removed again and false returned.
     */
    boolean scheduleRequest(String unitId) {
        int chancesToWaitForLooper = 10;
        if (pendingSends.contains(unitId)) {
            return false;
        }
        pendingSends.add(unitId);
        int currentChance = 0;
        while (handler == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                pendingSends.remove(unitId);
                return false;
            }
            if (currentChance++ >= chancesToWaitForLooper && handler == null) {
                pendingSends.remove(unitId);
                return false;
            }
        }
        // The id stays in pendingSends until the DelayedRequest runs about 10 ms later.
        handler.postDelayed(new DelayedRequest(unitId, listener), 10);
        return true;
    }

    boolean requestObjectInfo(String sExtrID) {
        if(pendingInfoRequests.contains(sExtrID))
            return false;

        String cachedInfo;
        pendingInfoRequests.add(sExtrID);
        DeviceUnit unit = SdkManager.MAIN_INSTANCE.getOrCreateUnit(sExtrID);
        // The cache key is "DQObject-" followed by the id. A cached entry that fails to apply is
        // deleted, and the info is fetched from the server instead.
        if ((cachedInfo = SdkManager.MAIN_INSTANCE.getPreference("DQObject-" + sExtrID
        )) != null && deliverCachedInfo(sExtrID, cachedInfo)) {
            SdkLog.info(logTag, "using cached info for object with id '" + sExtrID +"'");
        } else {
            SdkLog.info(logTag, "no info found for object with id '" + sExtrID + "' (or error occurred while reading/parsing it). Asking server");
            SdkManager.MAIN_INSTANCE.removePreference("DQObject-" + sExtrID);
            // deliverCachedInfo removed the id from the pending list, so addIfAbsent puts it back
            // while the download is in flight.
            pendingInfoRequests.addIfAbsent(sExtrID);
            new ConfigDownloader(unit, new InfoCallback()).start();
        }
        // Returns true whenever the id was not already pending, whether the info came from cache
        // or a download was started.
        return true;
    }

    boolean deliverCachedInfo(String sExtrID, String config) {
        pendingInfoRequests.remove(sExtrID);
        DQObject obj = SdkManager.MAIN_INSTANCE.getOrCreateObject(sExtrID);
        if (obj != null && ConfigParser.applyObjectInfo(obj, config)) {
            listener.onObjectLoaded(obj);
            return true;
        }
        return false;
    }

    class InfoCallback implements ResultListener {

        @Override
        public void cacheConfiguration(DeviceUnit unit, String config) {
            DQObject obj = SdkManager.MAIN_INSTANCE.getOrCreateObject(unit.unitId);
            if (obj != null && deliverCachedInfo(obj.getId(), config)) {
                SdkLog.info(logTag, "caching info for object with id '" + unit.unitId + "'");
                SdkManager.MAIN_INSTANCE.putPreference("DQObject-" + unit.unitId, config);
            } else if (obj != null) {
                listener.onObjectFailed(unit.unitId, new DQError(1));
            }
        }

        @Override
        public void onUnitEvent(DeviceUnit unit, DQError error) {
            // Reports failure only for ids still pending, so an event after the info was delivered
            // is ignored.
            String sExtrID = unit.unitId;
            if(pendingInfoRequests.contains(sExtrID)) {
                pendingInfoRequests.remove(sExtrID);
                listener.onObjectFailed(sExtrID, new DQError(1));
            }
        }

    }

    private static class DelayedRequest implements Runnable {
        /**
         * With weak references, the id and listener can be collected, and the request then does
         * nothing.
         */
        private final WeakReference<String> keyRef;
        private final WeakReference<ServerRequestListener> listenerRef;
        DelayedRequest(String extID, ServerRequestListener listener) {
            keyRef = new WeakReference<String>(extID);
            listenerRef = new WeakReference<ServerRequestListener>(listener);
        }

        @Override
        public void run() {
            if(keyRef != null && keyRef.get() != null) {
                String sExtrID = keyRef.get();
                MAIN_INSTANCE.pendingSends.remove(sExtrID);
                List<Integer> hardwareModuleIds = new ArrayList<Integer>(), protocolHandlerIds = new ArrayList<Integer>();
                // The rules are checked in order, and ids need at least four characters. For
                // "0100", the fourth and first characters fail and the second is '1', giving
                // modules 11 and 2 with handler 1.
                if (sExtrID.charAt(3) == '1') {
                    hardwareModuleIds.add(3);
                    protocolHandlerIds.add(2);
                } else if (sExtrID.charAt(0) == '3') {
                    hardwareModuleIds.add(10);
                    protocolHandlerIds.add(3);
                } else if (sExtrID.charAt(1) == '1') {
                    hardwareModuleIds.add(11);
                    hardwareModuleIds.add(2);
                    protocolHandlerIds.add(1);
                } else {
                    hardwareModuleIds.add(1);
                    hardwareModuleIds.add(2);
                    protocolHandlerIds.add(1);
                }
                // The unit id is passed as both id and key.
                if(listenerRef != null && listenerRef.get() != null)
                    listenerRef.get().onRequestReady(sExtrID, sExtrID, hardwareModuleIds, protocolHandlerIds);
            }
        }
    }

}
