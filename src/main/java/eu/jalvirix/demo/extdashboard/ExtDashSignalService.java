/*
 * An Android service that simulates dashboard signals. START_SIMULATION schedules a timer task
 * that, every 2300 ms, draws a uniform random value within each listed signal's range and sends
 * one local broadcast per signal, using the action and extras the listener expects.
 * STOP_SIMULATION or destruction cancels the timer. Nothing binds to it; it is driven only through
 * start commands.
 */
package eu.jalvirix.demo.extdashboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ExtDashSignalService extends Service {

    private Timer simulationTimer;
    private SimulationTask simulationTask;
    private Random random;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only these six signals are simulated, and each tick broadcasts them in this order.
     */
    private DashSignal[] signals = {
            DashSignal.ACC_PEDAL_POS_1,
            DashSignal.BATTERY_VOLT_LEVEL,
            DashSignal.ENGINE_PERC_TORQ,
            DashSignal.CRUISE_CONTROL_SPEED,
            DashSignal.FUEL_LEVEL,
            DashSignal.ENGINE_FUEL_1_TEMPERATURE_1
    };

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        simulationTask = new SimulationTask();
        // Seeded from the clock, so each service instance produces a different sequence.
        random = new Random(System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        stopSimulation();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            switch (intent.getAction()) {
                case "START_SIMULATION":
                    // A start request while a timer exists is ignored, so the running schedule
                    // continues rather than restarting.
                    if(simulationTimer == null) {
                        startSimulation();
                    }
                    break;
                case "STOP_SIMULATION":
                    stopSimulation();
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and a restart
        // can then deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startSimulation() {
        Logger.logSilent("ExtSimulation_DEMO", "starting simulation");
        // Cancels any earlier timer so two schedules never run at once.
        if(simulationTimer != null) {
            simulationTimer.cancel();
        }
        simulationTimer = new Timer();
        // a TimerTask can only be scheduled once, so every run needs a fresh one
        simulationTask = new SimulationTask();
        // The first run happens immediately and then repeats every 2300 ms on the Timer's own
        // thread.
        simulationTimer.schedule(simulationTask, 0, 2300);
    }

    public void stopSimulation() {
        Logger.logSilent("ExtSimulation_DEMO", "stopping simulation");
        if(simulationTimer != null) {
            simulationTimer.cancel();
        }

        // Cleared so a later start builds a new Timer, since a cancelled Timer cannot schedule
        // again.
        simulationTimer = null;
    }

    private class SimulationTask extends TimerTask {
        @Override
        public void run() {
            for(DashSignal signal: signals) {
                Intent intent = new Intent("DEMO_EXT_DASH_VALUE_UPDATE_ACTION");
                intent.putExtra("DEMO_EXT_DASH_PROP_NAME_FIELD", signal.signalName);
                // nextDouble lies in [0, 1), so the value never reaches maxValue unless the bounds
                // are equal; for example, BATTERY_VOLT_LEVEL with 0.5 gives 11.5 + 3 * 0.5 = 13.0.
                double value = signal.minValue + (signal.maxValue-signal.minValue) * random.nextDouble();
                Logger.logSilent("ExtSimulation_DEMO", "generated value for: " + signal.signalName +" : "+ Double.toString(value));
                intent.putExtra("DEMO_EXT_DASH_NEW_VALUE_FIELD", value);
                // Every listener receives every signal's broadcast and must filter by the name
                // extra.
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
