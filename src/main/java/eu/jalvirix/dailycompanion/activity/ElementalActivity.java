/*
 * Base activity that listens, while resumed, for a local version-update broadcast. On receiving
 * it, it records the update in preferences and shows a dialog whose confirming result opens the
 * store page. It also sets DailyApplication's startup-complete flag to false on every resume, and
 * to true when the user leaves or the activity pauses while finishing.
 */
package eu.jalvirix.dailycompanion.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.generic.BaseDialogFragment;
import app.dialog.generic.GenericDialogFragment;
import app.log.AppPreferences;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

public class ElementalActivity extends FragmentActivity implements GenericDialogFragment.ResultListener {

    private static String logTag = "ElementalActivity";

    public static String versionUpdateKey ="VERSION_UPDATE";
    public static String apiVersionKey = "CURRENT_API_VERSION";

    /**
     * Stores the update flag and the API version in AppPreferences, then shows the dialog with
     * request code 69, the code that onResultWithCode checks.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.logSilent(logTag, "Update Version Received");
            AppPreferences.getInstance(context).putBoolean(versionUpdateKey, true);
            AppPreferences.getInstance(context).putString(apiVersionKey, "5.0.1");

            final int mRequestCode = 69;
            showVersionUpdateDialog(mRequestCode);
        }
    };

    private void showVersionUpdateDialog(int requestCode) {

        BaseDialogFragment ad = GenericDialogFragment.newInstance(-890, requestCode,
                R.string.label_attention,
                R.string.dialog_api_version_incompatible,
                0,
                R.string.label_api_version_incompatible);
        if (ad != null)
            ad.show(getSupportFragmentManager(), "UPDATE_VERSION");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a pause that ends the activity marks startup complete; an ordinary pause leaves the
        // flag as onResume set it.
        if(isFinishing())
        {
            DailyApplication.setStartupComplete(true);
        }

        // Paired with the registration in onResume, so update broadcasts are only handled while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DailyApplication.setStartupComplete(false);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(updateReceiver,
                new IntentFilter("com.dorvera.businessup.UPDATE_VERSION"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        DailyApplication.setStartupComplete(true);
    }

    @Override
    public void onResult(DialogFragment dialog, int requestCode, Bundle resultBundle) {

    }

    @Override
    public boolean onResultWithCode(DialogFragment dialog,
                                    int requestCode,
                                    int resultCode,
                                    Bundle resultBundle) {

        final int mRequestCode = 69;
        // Only request code 69 with result code 801 is handled; any other pair returns false
        // without action.
        if(requestCode != mRequestCode || resultCode != 801)
            return false;

        BroadcastSender.openStorePage(getApplicationContext(), getPackageName());

        return true;
    }
}
