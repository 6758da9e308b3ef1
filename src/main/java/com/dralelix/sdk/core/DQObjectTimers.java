/*
 * Runs two restartable one-shot timeouts for a DQObject, each on its own HandlerThread: 15 seconds
 * for connecting and 10 seconds for disconnecting. Starting a timer replaces any pending run of
 * the same task and stopping cancels it. When the connect timeout fires, the listener and
 * DQManager are told the connection failed; when the disconnect timeout fires, every unit and the
 * object are marked disconnected before the listener and DQManager are notified.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.util.DraleLixLog;

class DQObjectTimers
{

    private HandlerThread connectThread, disconnectThread;

    private Handler connectHandler, disconnectHandler;
    private ConnectTimerTask connectTask = null;
    private DisconnectTimerTask disconnectTask = null;

    DQObjectTimers(DQObject container)
    {
        connectThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mConnectHandlerThread");
        disconnectThread = new HandlerThread("com.dralelix.sdk.core.DQObjectTimersHandler.mDisconnectHandlerThread");

        // The threads must be started before getLooper, which returns null for a thread that is
        // not alive.
        connectThread.start();
        disconnectThread.start();

        connectHandler = new Handler(connectThread.getLooper());
        disconnectHandler = new Handler(disconnectThread.getLooper());

        connectTask = new ConnectTimerTask(container);
        disconnectTask = new DisconnectTimerTask(container);
    }

    abstract class ObjectTimerTask implements Runnable{
        protected final DQObject object;

        ObjectTimerTask(DQObject o)
        {
            object = o;
        }
    }

    class ConnectTimerTask extends ObjectTimerTask{

        ConnectTimerTask(DQObject o)
        {
            super(o);
        }

        /**
         * Runs on the connect HandlerThread, so listener callbacks here arrive off the main
         * thread.
         */
        @Override
        public void run() {
            DQError error = new DQError(1, "DQObject.connect()");
            if(object.listener != null)
            {
                object.listener.onConnectionFailed(error);
            }

            DQManager.MAIN_INSTANCE.onObjectConnectionFail(object, error);
        }

    }

    class DisconnectTimerTask extends ObjectTimerTask{

        DisconnectTimerTask(DQObject o)
        {
            super(o);
        }

        @Override
        public void run() {
            // Flags are cleared before the callbacks so listeners already see the object
            // disconnected.
            for(DeviceUnit unit: object.units)
                unit.connected = false;
            object.connected = false;

            DQError error = new DQError(1, "DQObject.disconnect()");
            if(object.listener != null)
            {
                object.listener.onDisconnection();
                object.listener.onErrorOccurred(error);
            }

            DQManager.MAIN_INSTANCE.onObjectDisconnectedWithError(object, error);
        }
    }


    private void scheduleTimer(Handler handler, ObjectTimerTask timerTask, int delayMillis)
    {
        // Removing first makes a second start push the deadline back: starting the connect timer
        // at 0 s and again at 5 s fires it at 20 s.
        handler.removeCallbacks(timerTask);
        handler.postDelayed(timerTask, delayMillis);
    }

    void startDisconnectTimer()
    {
        DraleLixLog.debug("DQObjectTimersHandler", "startDisconnectTimer");
        scheduleTimer(disconnectHandler, disconnectTask, 10_000);
    }

    void stopConnectTimer()
    {
        DraleLixLog.debug("DQObjectTimersHandler", "stopConnectTimer");
        connectHandler.removeCallbacks(connectTask);
    }

    void stopDisconnectTimer()
    {
        DraleLixLog.debug("DQObjectTimersHandler", "stopDisconnectTimer");
        disconnectHandler.removeCallbacks(disconnectTask);
    }

    void startConnectTimer()
    {
        DraleLixLog.debug("DQObjectTimersHandler", "startConnectTimer");
        scheduleTimer(connectHandler, connectTask, 15_000);
    }


}
