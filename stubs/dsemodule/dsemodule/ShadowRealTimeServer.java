package dsemodule;

import bosch.dse.realtime.OnConditionsChangedListener;
import bosch.dse.realtime.OnNotificationChangedListener;
import bosch.dse.realtime.OnScoreChangedListener;
import bosch.dse.realtime.RealTimeServer;
import bosch.dse.realtime.ScoreType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of bosch.dse.realtime.RealTimeServer (libDseModule): they reach
 * DseModule.
 */
@Implements(value = RealTimeServer.class, isInAndroidSdk = false)
public class ShadowRealTimeServer {
    private static final DseModule engine = DseModule.ENGINE;

    @Implementation
    protected boolean addOnConditionsChangedListener(OnConditionsChangedListener listener) {
        return engine.addConditionsListener(listener);
    }

    @Implementation
    protected boolean addOnNotificationChangedListener(OnNotificationChangedListener listener) {
        return engine.addNotificationListener(listener);
    }

    @Implementation
    protected boolean addOnScoreChangedListener(OnScoreChangedListener listener) {
        return engine.addScoreListener(listener);
    }

    @Implementation
    protected boolean getCalculationEnabled() {
        return engine.isCalculationEnabled();
    }

    @Implementation
    protected int getBadThreshold(ScoreType type) {
        return engine.badThreshold(type);
    }

    @Implementation
    protected int getGoodThreshold(ScoreType type) {
        return engine.goodThreshold(type);
    }

    @Implementation
    protected int getTripCloseTimeoutMinutes() {
        return engine.getTimeoutMinutes();
    }

    @Implementation
    protected boolean isBusy() {
        return engine.isBusy();
    }

    @Implementation
    protected boolean isVehicleSupported() {
        return engine.isVehicleSupported();
    }

    @Implementation
    protected void removeAllListeners() {
        engine.removeAllListeners();
    }

    @Implementation
    protected void removeOnConditionsChangedListener(OnConditionsChangedListener listener) {
        engine.removeConditionsListener(listener);
    }

    @Implementation
    protected void removeOnNotificationChangedListener(OnNotificationChangedListener listener) {
        engine.removeNotificationListener(listener);
    }

    @Implementation
    protected void removeOnScoreChangedListener(OnScoreChangedListener listener) {
        engine.removeScoreListener(listener);
    }

    @Implementation
    protected boolean resetCurrentTrip() {
        return engine.resetCurrentTrip();
    }

    @Implementation
    protected void setCalculationEnabled(boolean calculationEnabled) {
        engine.setCalculationEnabled(calculationEnabled);
    }

    @Implementation
    protected boolean setTripCloseTimeoutMinutes(int timeout) {
        return engine.setTimeoutMinutes(timeout);
    }
}
