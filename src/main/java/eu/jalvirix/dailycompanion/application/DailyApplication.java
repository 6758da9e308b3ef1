/*
 * Application subclass that keeps process-wide state in static fields and sets up core libraries
 * at startup. onCreate stores the singleton and then prepares the app key, Realm, the vehicle
 * database, the radio SDK, logging, the tablet flag and the local broadcast manager, so
 * getInstance and getBroadcastManager return null until it has run. Two background tasks report
 * through local broadcasts: checkForStoreUpdate compares the store page's version with a fixed
 * current version, and checkVehicleListEmpty reports an empty vehicle list after a pause. The
 * remaining static getters and setters hold flags that other code reads and writes.
 */
package eu.jalvirix.dailycompanion.application;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.log.Logger;
import app.model.Trip;
import app.prefs.PropertyRegistry;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import app.crypto.keywrap.KeyStoreHelper;

import com.belvanor.radiosdk.RadioManager;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import io.realm.Realm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DailyApplication extends MultiDexApplication {
    public static boolean notificationsEnabled = true;
    private static DailyApplication instance;
    private static boolean startupComplete, initialized = false, dataRefreshing = false;
    private LocalBroadcastManager broadcastManager;

    public static boolean appInForeground = false, tablet, networkAvailable, offlineMode;
    public static String sessionToken = null, emptyValueMarker = "---";

    /**
     * Final shared map from int keys to intents, created once for the whole process.
     */
    public static final SparseArray<Intent> pendingIntents = new SparseArray<>();

    private boolean appVisible = false;

    public boolean getAppVisible() {
        return appVisible;
    }

    public void setAppVisible(boolean appVisible) {
        this.appVisible = appVisible;
    }

    public static void startCoreServices(){
        // Only the first call connects the property registry; after that, initialized stays true
        // for the life of the process and later calls return at once.
        if (!initialized) {
            initialized = true;
            PropertyRegistry.connect();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, after super, so classes in secondary dex files can
        // load before onCreate and everything that follows.
        MultiDex.install(this);
    }

    public static DailyApplication getInstance() {
        return instance;
    }

    public LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    public static boolean getStartupComplete() {
        return startupComplete;
    }

    public static boolean getDataRefreshing() {
        return dataRefreshing;
    }

    public static void setDataRefreshing(boolean dataRefreshing) {
        DailyApplication.dataRefreshing = dataRefreshing;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that anything the following steps call can already reach this object
        // through getInstance.
        instance = this;

        // The key is fetched once at startup, and the returned value is not kept here.
        KeyStoreHelper.Companion.obtain(this).getEncryptedAppKey();
        Realm.init(this);

        VehicleDatabase.setUnencryptedDefault();
        VehicleDatabase.resetDatabase();

        RadioManager.setContext(this);

        Logger.level = 3;
        Logger.tag = "BusinessUp";

        // A screen is treated as a tablet when its aspect ratio is below 1.4
        Configuration c = getResources().getConfiguration();
        // The long side is divided by the short side, and the 0.0001 margin makes the cut just
        // under 1.4. For example, 768x1024 gives 1.333, which counts as a tablet, while 800x1280
        // gives 1.6, which does not.
        tablet = (1.4 - (Math.max(c.screenWidthDp, c.screenHeightDp) / ((float)Math.min(c.screenWidthDp, c.screenHeightDp)))) > 0.0001;

        BroadcastSender.init(this);
        DownloadManager dMan = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        // Obtained last, so getBroadcastManager returns null to anything that runs before onCreate
        // reaches this step.
        broadcastManager = LocalBroadcastManager.getInstance(instance);
    }

    /**
     * ApplicationContentObserver calls this with true on each content change.
     */
    public void onDataChanged(boolean dueToContentProvider){
    }

    public static void setStartupComplete(boolean startupComplete) {
        DailyApplication.startupComplete = startupComplete;
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setSessionToken(String sessionToken) {
        DailyApplication.sessionToken = sessionToken;
    }

    public static boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    public static void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    /**
     * updateSuppressed hides optional store updates only; mandatory ones are broadcast anyway.
     */
    public static boolean updateSuppressed = false, reminderShown = true;
    public static Set<String> recipients = new HashSet<>();

    public static void setReminderShown(boolean reminderShown) {
        DailyApplication.reminderShown = reminderShown;
    }

    public static Set<String> getRecipients() {
        return recipients;
    }

    /**
     * Stores the caller's set by reference, so later changes the caller makes to it show through
     * getRecipients.
     */
    public static void setRecipients(Set<String> sh) {
        recipients = sh;
    }

    /**
     * Runs on a new thread on every call and sends STORE_UPDATE_BROADCAST with MANDATORY and
     * VERSION extras when the store lists a newer major or minor version.
     */
    public static void checkForStoreUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fetchedVersion = null;

                try {
                    // The store page's address is a setting (system property); its default is the store's.
                    Connection jsoup = Jsoup.connect(System.getProperty("dailycompanion.storeUrl", "https://play.google.com/store/apps/details?id=com.dorvera.businessup&hl=en"));
                    // Jsoup takes this in milliseconds, so a page that takes longer than 30
                    // seconds throws into the catch below, and no check happens.
                    jsoup.timeout(30000);
                    jsoup.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                    jsoup.referrer("http://www.google.com");

                    Document doc = jsoup.get();

                    if(doc != null){
                        // The version is the text of the last sibling of the last element whose
                        // own text contains "Current Version". A page with no such element leaves
                        // fetchedVersion null.
                        for (Element element : doc.getElementsContainingOwnText("Current Version")) {
                            for (Element element2 : element.siblingElements())
                                fetchedVersion = element2.text();
                        }
                    }
                } catch (Throwable ignored){
                    // Any network or parse failure leaves fetchedVersion null, and the comparison
                    // below is skipped.
                    String logStr = "Exception occurs while fetching Play Store: " + ignored;
                }

                if(fetchedVersion != null){
                    String logStr = "Fetched store version: " + fetchedVersion;

                    // Only the first two parts of this fixed version are compared; the third part
                    // is ignored.
                    String currentVersion = "5.0.1";

                    String[] cArr = currentVersion.split("\\.");
                    String[] fArr = fetchedVersion.split("\\.");
                    boolean updateRequired = false;
                    boolean mandatoryUpdate = false;

                    // With current 5.0.1: store 6.0.0 makes the update required and mandatory;
                    // 5.1.0 makes it required but optional; 5.0.9 and 4.9.0 trigger nothing.
                    try {
                    if(Integer.parseInt(fArr[0]) > Integer.parseInt(cArr[0])){
                        updateRequired = true;

                        mandatoryUpdate = true;
                    } else if(Integer.parseInt(fArr[0]) == Integer.parseInt(cArr[0]) && Integer.parseInt(fArr[1]) > Integer.parseInt(cArr[1])){
                        updateRequired = true;
                    }
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // A non-numeric part, or a single-part version whose major number equals
                        // the current one, ends up here and counts as no update.
                        updateRequired = false;
                        mandatoryUpdate = false;
                    }

                    if(updateRequired){
                        if(mandatoryUpdate || !updateSuppressed) {
                            Intent intent = new Intent();
                            intent.setAction("STORE_UPDATE_BROADCAST");
                            intent.putExtra("MANDATORY", mandatoryUpdate);
                            intent.putExtra("VERSION", fetchedVersion);
                            // The static instance is used as the context, so this check must not
                            // start before onCreate has set it.
                            LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(intent);
                        }
                    }
                }
            }
        }).start();
    }

    /** Each return to the main screen checks the store for a newer version. */
    public static void onMainResumed() {
        checkForStoreUpdate();
    }

    private static boolean locationPermissionRefused;

    public static boolean isLocationPermissionRefused() {
        return locationPermissionRefused;
    }

    public static void setLocationPermissionRefused(boolean refused) {
        locationPermissionRefused = refused;
    }

    public static boolean getReminderShown() {
        return reminderShown;
    }

    public static int pendingRequestCount = -1, pendingSyncCount = -1;

    /**
     * Runs on a new thread and waits 5 seconds, then sends SERVER_RESPONSE with callback
     * VEHICLE_LIST_EMPTY if the stored list is empty or holds only the placeholder entry. Any
     * other list content sends nothing.
     */
    public static void checkVehicleListEmpty(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only ends the wait early; the check still runs.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                List<Trip> cList = VehicleDatabase.getAllVinContainers();

                // Returns early when a real entry exists, meaning a list of two or more, or a
                // single entry whose remote id differs from the fixed placeholder id.
                if (!cList.isEmpty() && (cList.size() != 1 || !cList.get(0).getRemoteId().equals("___PLACE_HOLDER_VALUE_000000000000_VIN___f69c85e4-ef16-426a-ba74-257d44964066"))) {
                    return;
                }

                Intent intent = new Intent();
                intent.setAction("SERVER_RESPONSE");
                intent.putExtra("CALLBACK", "VEHICLE_LIST_EMPTY");
                intent.putExtra("REMEMBER_ME", false);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }).start();
    }

    private static boolean welcomeShown = false;

    public static boolean getWelcomeShown() {
        return welcomeShown;
    }

    public static void markWelcomeShown() { welcomeShown = true; }
}
