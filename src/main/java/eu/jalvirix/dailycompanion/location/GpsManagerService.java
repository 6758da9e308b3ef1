/*
 * Runs a started-only service that, from creation until destruction, listens to the GPS provider
 * with no minimum time or distance and hands each fix to the DseManager singleton through
 * setGpsPosition. The static startTracking and stopTracking methods start and stop the service.
 * onCreate registers the listener and onDestroy removes it, so the registration follows the
 * lifetime of the service instance. When either location permission is missing, or the device has
 * no GPS provider, the service stops itself straight after creation.
 */
package eu.jalvirix.dailycompanion.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.storage.PermissionUtil;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

/** Utility class intended to track last vehicle position. */
public class GpsManagerService extends Service 
{
    /**
     * Discards its message, so every log call in this class has no effect.
     */
    private static void log(String msg) {
    }

    /**
     * Obtained lazily in startGpsTracking and cleared in onDestroy after updates are removed. It
     * stays null when tracking stopped at the permission check, and onDestroy then skips removal.
     */
    private LocationManager locationManager = null;

    /** Defines callbacks for GPS updates */
    private LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            log("LocationListener.onLocationChanged");
            // Each fix is forwarded with no check of its age or accuracy.
            handleLocation(location);
        }

        @Override public void onProviderDisabled(String provider) {
            log("LocationListener.onProviderDisabled");
        }
        @Override public void onProviderEnabled(String provider) {
            log("LocationListener.onProviderEnabled");
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
            log("LocationListener.onStatusChanged");
        }
    };


    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        log("onBind");
        // Returning null means clients cannot bind, so the service is driven only through
        // startService and stopService.
        return null;  // only startService
    }


    @Override 
    public void onCreate() {
        super.onCreate();
        // Tracking starts here rather than in onStartCommand, so repeated startTracking calls on a
        // running service do not register the listener again.
        startGpsTracking();
    }

    /**
     * Stops GPS tracking.
     */
    @Override
    public void onDestroy() {
        log("onDestroy");

        // Remove the listener you previously added
        if (!hasLocationPermission()) {
            log("onDestroy: permission NOT granted");
        } else if (locationManager != null) {

            // The permission is checked again here because it can change while the service runs.
            // When it is missing, the listener is left as is.
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log("onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the system kills the service, it is not recreated until
        // startTracking is called again.
        return START_NOT_STICKY;
    }


    // --------------------------------------------------------------------------------------------

    /**
     * Starts last known vehicle GPS tracking.
     */
    public static void startTracking(@NonNull final Context ctx) {
        log("startLocationUpdate: starting service....");
        // Starting a service that is already running only delivers another onStartCommand, which
        // here does nothing beyond the no-op log.
        ctx.startService(new Intent(ctx, GpsManagerService.class));
    }

    /**
     * Stops last known vehicle GPS tracking.
     */
    public static boolean stopTracking(@NonNull final Context ctx) {
        log("stopLocationUpdate: stopping service");
        // Returns the result of Context.stopService, which is true when a running service was
        // asked to stop.
        return ctx.stopService(new Intent(ctx, GpsManagerService.class));
    }


    @SuppressLint("MissingPermission")
    private void startGpsTracking() {

        // Both permissions are required. If either is missing, the service stops itself without
        // ever touching LocationManager.
        if (!hasLocationPermission()) {
            log("startGPSTracking: permission NOT granted");
            stopSelf();

        }  else {
            if (locationManager == null)
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // There is no fallback to other providers: without a GPS provider the service simply
            // stops.
            boolean hasGps = hasGpsProvider();
            if (hasGps) {
                // Request location updates as often as possible from the GPS provider,
                // using the `LocationListener` defined above
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener);

            } else {
                log("startGPSTracking: no gps provider");
                stopSelf();
            }
        }
    }

    private boolean hasLocationPermission()
    {
        boolean fineLocation = PermissionUtil.INSTANCE.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLocation = PermissionUtil.INSTANCE.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both must be granted: for example, fine granted but coarse denied yields false.
        return (fineLocation && coarseLocation);
    }

    private long fixAge(Location location) {
        // Gives the age in whole seconds, truncated by integer division: a fix taken 2,500,000,000
        // ns ago gives 2. Both timestamps come from the elapsed-realtime clock, so changes to
        // wall-clock time do not affect the result.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000_000L;
    }


    /**
     * Sends location found by onLocationChanged (track request) to DSE manager.
     * @param location obtained from GPS provider
     */
    private void handleLocation(@NonNull Location location)
    {
        log("=================");
        log("locationFound! " + location);
        log("Age of fix: " + fixAge(location) + " (s)");
        log("=================");

        // Uses the application singleton rather than this service as the context for the
        // DseManager lookup.
        DseManager manager = DseManager.getInstance(DailyApplication.getInstance());
        manager.setGpsPosition(location);
    }

    private boolean hasGpsProvider()
    {
        // Only checks that the provider exists, not that it is enabled, so updates are still
        // requested when GPS is switched off.
        return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    }
}
