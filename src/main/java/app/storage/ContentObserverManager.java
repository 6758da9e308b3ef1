/*
 * ContentObserverManager is a process-wide registry that attaches content observers to URIs
 * through the application's ContentResolver. It remembers each registered observer in a static map
 * keyed by URI, so a repeated request for the same URI is only logged. The only URI it builds an
 * observer for is the external audio media URI, which gets an ApplicationContentObserver. Any
 * other URI is left out of the map, so a later call for it goes through the same steps again.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import app.log.Logger;

import eu.jalvirix.dailycompanion.application.ApplicationContentObserver;
import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.util.HashMap;

public final class ContentObserverManager {
    public static final ContentObserverManager INSTANCE = new ContentObserverManager();
    private static final String TAG;
    /**
     * Shared by all calls; reached only inside the synchronized registerObserver.
     */
    private static final HashMap<Uri, ContentObserver> observers;

    private ContentObserverManager() {
    }

    static {
        TAG = ContentObserverManager.class.getSimpleName();
        observers = new HashMap();
    }

    /**
     * Synchronized on INSTANCE, so two threads cannot both pass the containsKey check and register
     * twice for one URI.
     */
    public synchronized void registerObserver(Uri uri) {
        if (observers.containsKey(uri)) {
            Logger.logSilent(TAG, "Observer already registered for URI:" + uri);
        } else {

            //Register observer only if not already registered
            DailyApplication application = DailyApplication.getInstance();
            Context applicationContext = application.getApplicationContext();
            ContentResolver contentResolver = applicationContext.getContentResolver();
            ContentObserver applicationContentObserver = null;

            // Only this URI produces an observer; for any other the observer stays null and
            // nothing is registered.
            boolean isExternalMediaContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri);
            if (isExternalMediaContent) {
                // The Handler is created on the calling thread, so that thread needs a Looper.
                applicationContentObserver =
                        new ApplicationContentObserver(new Handler(), application);
            }

            if (applicationContentObserver != null) {
                // The true argument also delivers changes for URIs below this one.
                contentResolver.registerContentObserver(uri, true, applicationContentObserver);
                observers.put(uri, applicationContentObserver);
                Logger.logSilent(TAG, "Registered new observer for URI:" + uri);
            } else {
                String errorMessage = "Error while registering new observer for URI:" + uri;
            }
        }
    }

}
