/*
 * Starts companion apps and web links from the application context. When the target app can't be
 * started, it opens that app's store page instead. Every launch carries FLAG_ACTIVITY_NEW_TASK,
 * because the activity is started from an Application rather than from an Activity.
 */
package app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import eu.jalvirix.dailycompanion.application.DailyApplication;

public final class AppLauncher {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final AppLauncher INSTANCE = new AppLauncher();

    private AppLauncher() { }

    public final void openEasyGuide(String vin) {
        Intent appLaunch;
        // With a VIN, the link gets it as the vin query parameter; with null, the bare app link is
        // used.
        if (vin != null) {
            appLaunch = new Intent("android.intent.action.VIEW");
            appLaunch.setData(Uri.parse("app://" + AppConstants.easyGuidePackageName + "?vin=" + vin));
        } else {
            appLaunch = new Intent("android.intent.action.VIEW");
            appLaunch.setData(Uri.parse("app://" + AppConstants.easyGuidePackageName));
        }
        // A new intent starts with no flags, so the sum here equals the flag itself.
        appLaunch.setFlags(appLaunch.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            DailyApplication.getInstance().startActivity(appLaunch);
        } catch (Exception e) {
            AppLauncher.this.openUrl(AppConstants.easyGuideStoreUrl);
        }
    }

    /**
     * Exceptions from startActivity aren't caught here, so they reach the caller, including when
     * this method is the fallback.
     */
    public final void openUrl(String appUrl) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(appUrl));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DailyApplication.getInstance().startActivity(i);
    }

    public final void openEasyDaily() {
        Application app = DailyApplication.getInstance();
        PackageManager pm = app.getPackageManager();
        // Returns null when the package isn't installed or has no launcher activity, which selects
        // the store fallback.
        Intent appLaunch = pm.getLaunchIntentForPackage(AppConstants.easyDailyPackageName);
        if (appLaunch != null) {
            appLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DailyApplication.getInstance().startActivity(appLaunch);
        } else {
            AppLauncher.this.openUrl(AppConstants.easyDailyStoreUrl);
        }
    }
}
