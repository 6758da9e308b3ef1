/*
 * Performs a one-shot location lookup in a service. Each start reads the last known GPS or network
 * fix and reports it at once if it is accurate to within 100 m and under 30 s old. Otherwise it
 * listens on every enabled provider and waits up to 30 s for such a fix. Whatever the outcome,
 * onLocationFound passes the result, or null on failure, to VehicleDatabase.updateLocation, sends
 * it in a local LOCATION_UPDATE broadcast and stops the service; onDestroy then removes the
 * listener and cancels the countdown. On Android O and later the service runs in the foreground.
 */
package eu.jalvirix.dailycompanion.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.VehicleDatabase;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.util.Objects;

public class LocationManagerService extends Service {
    /**
     * Discards its message, so the log calls do nothing.
     */
    private static void log(String msg) {}

    /**
     * Identifies the notification channel and the notification used for the foreground service.
     */
    private static final String CHANNEL_ID = "location_manager_service";
    private static final int SERVICE_NOTIFICATION_ID = 101;

    /**
     * Timeout for the listening phase. startCountDown replaces it and stopCountDown cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Static, so it is shared by all instances and reassigned on every onStartCommand. The
     * provider checks need it to be set before startLocationUpdates runs.
     */
    private static LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            log("LocationListener: onLocationChanged  location: "+location);
            // Fixes that fail isGoodLocation are ignored, and listening continues until a good one
            // arrives or the countdown ends.
            if(isGoodLocation(location)) {
                // first stop updating
                stopLocationUpdates(DailyApplication.getInstance().getApplicationContext());
                onLocationFound(location);
            }
        }

        @Override public void onProviderDisabled(String provider) {}

        @Override public void onProviderEnabled(String provider) {}

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /** Stores and broadcasts the found location (null if none could be retrieved), then stops the service. */
    private void onLocationFound(@Nullable Location location) {
        log("Location found: "+location);
        Context context = DailyApplication.getInstance().getApplicationContext();

        // A null location from a failed lookup is passed through here unchanged.
        VehicleDatabase.updateLocation(location);

        // Receivers must register for this action with LocalBroadcastManager. The location travels
        // as the extra "location" and reads null on failure.
        Intent intent = new Intent("LOCATION_UPDATE");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // stopSelf leads to onDestroy, which runs stopLocationUpdates once more.
        stopSelf();
    }

    // -----------------
    // countdown       -
    // -----------------
    private void startCountDown() {
        // Any previous countdown is cancelled first, so only one timeout can be pending.
        stopCountDown();
        // Runs 30 s in total with a tick every 2 s, giving about 15 onTick calls, which only log,
        // before onFinish.
        countDownTimer = new CountDownTimer(30000, 2000) {

            public void onTick(long millisUntilFinished) {
                log( "onTick: SecondsUntilFinished: "+millisUntilFinished/1000);
            }

            public void onFinish() {
                log( "onFinish: timeout for update location.");
                Context context = DailyApplication.getInstance().getApplicationContext();
                stopLocationUpdates(context);
                // Reaching the timeout means no good fix arrived, so failure is reported as null.
                onLocationFound(null);
            }
        };
        countDownTimer.start();
    }

    private void stopCountDown() {
        log("stopCountDown");
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    // -----------------
    // service methods -
    // -----------------
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        log("onBind");
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Below O no foreground notification is posted, and the service runs as an ordinary
        // background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is created with IMPORTANCE_NONE, the lowest importance level.
            NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, LocationManagerService.class.getSimpleName(), NotificationManager.IMPORTANCE_NONE
            );

            NotificationManager notificationManager = Objects.requireNonNull(
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE)
            );
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.lum_download_title))
                .setContentText(getString(R.string.last_position_notification_android))
                .setSmallIcon(R.drawable.ic_pin_map)
                .build();
            // Called from onCreate, so the service is already in the foreground before
            // onStartCommand begins the lookup.
            startForeground(SERVICE_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy()
    {
        log("onDestroy");
        // Also covers the case where the service is stopped from outside while it is still
        // listening.
        stopLocationUpdates(DailyApplication.getInstance().getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Fetched on every start because the field is static and startLocationUpdates depends on
        // it.
        locationManager = (LocationManager) DailyApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Each start command begins a fresh lookup. startCountDown cancels any timeout left from
        // an earlier start.
        startLocationUpdates();
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * true only if location has been updated in last 30 seconds.
     */
    public static boolean isRecentFix(@NonNull Location location) {
        // Converts nanoseconds to milliseconds. Both times come from the elapsed-realtime clock.
        long elapsedTimeMillis = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
        // The limit is strict: a fix 29,999 ms old is recent, and one 30,000 ms old is not.
        boolean isRecent = (elapsedTimeMillis < 30_000); // millisec
        log("Age of fix " + elapsedTimeMillis/1000 + " isRecent "+isRecent);

        return isRecent;
    }

    /**
     * Starts search for gps location. Pass the result to {@link LocationManagerService#onLocationFound(Location)}
     */
    public void startLocationUpdates() {
        log("startUpdateLocation");

        final Context context = DailyApplication.getInstance().getApplicationContext();

        // The lookup proceeds if either fine or coarse permission is granted. Failure is reported
        // only when both are missing.
        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            log( "startUpdateLocation: PERMISSION NOT GRANTED");
            onLocationFound(null);

        } else if (!(hasGpsProvider() || hasNetworkProvider())) {
            // Reached when the device has neither a GPS nor a network provider.
            log("startUpdateLocation: no provider found");
            onLocationFound(null);

        } else {

            // [1]: try to retrieve immediately last known location
            Location locationGps = null;
            Location locationNet = null;
            Location locationLastKnown = null;

            // getLastKnownLocation returns null when the provider has no cached fix.
            if (hasGpsProvider())
                locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (hasNetworkProvider())
                locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A GPS fix takes priority. When one exists, the network fix is not considered, even
            // if the GPS fix then fails isGoodLocation.
            if (locationGps != null) {
                locationLastKnown = locationGps;
            } else if (locationNet != null) {
                locationLastKnown = locationNet;
            } else {
                locationLastKnown = null;
            }

            // For example, a GPS fix with 20 m accuracy taken 10 s ago passes and is reported
            // immediately, with no listener or countdown started.
            if (isGoodLocation(locationLastKnown)) {
                log("startUpdateLocation: location found via lastKnownLocation");
                onLocationFound(locationLastKnown);
            } else {
                boolean enabledGps = false;

                // [2]: try to retrieve availability of location service
                if (hasGpsProvider()) {
                    // A provider that exists can still be switched off, so its enabled state is
                    // checked before registering.
                    enabledGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
                boolean enabledNetwork = false;
                if (hasNetworkProvider()) {
                    enabledNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                // [3]: ask for location update only if requested providers enabled
                if (enabledGps) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                // Both providers may be registered with the same listener, and the first good fix
                // from either one ends the lookup. Zero time and distance ask for updates as often
                // as the provider delivers them.
                if (enabledNetwork) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                // [4]: report failure if no provider is enabled, otherwise start the timeout countdown.
                if (!enabledGps && !enabledNetwork) {
                    log("startUpdateLocation: no providers found");
                    // Providers exist but all are disabled, so failure is reported at once without
                    // waiting.
                    onLocationFound(null);

                } else {
                    // From here, either the listener or the countdown's onFinish ends the lookup.
                    startCountDown();

                }
            }
        }
    }

    private boolean hasGpsProvider() {
        return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    }

    private boolean hasNetworkProvider() {
        return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
    }

    /**
     * Stops location updates
     **/
    public void stopLocationUpdates(Context context) {
        log("stopUpdateLocation");
        stopCountDown();
        // Null only if onStartCommand never ran, in which case nothing was registered.
        if (locationManager != null) {
            // Removal is attempted when either permission is held, matching the check in
            // startLocationUpdates.
            if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                log("stopUpdateLocation: PERMISSION NOT GRANTED");
            } else {
                log("stopUpdateLocation: removing update parkingLocationListener");
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    private boolean isGoodLocation(@Nullable Location location) {
        // A null fix is rejected, and so is a fix that carries no accuracy value.
        if ((location != null) && location.hasAccuracy()) {
            // Accuracy is a radius in metres: 100 passes and 100.5 fails.
            if (location.getAccuracy() > 100) {
                log("isGoodLocation: discarding location, too low accuracy: "+location.getAccuracy());
                return false;
            }
            return isRecentFix(location);
        }
        log("isGoodLocation: discarding location, null or no hasAccuracy ");
        return false;
    }
}
