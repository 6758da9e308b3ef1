/*
 * Shows an about screen with three text blocks: app details, the PCM version and the PCM status
 * note. onCreateView fills them from static values held in GlobalProperties and DailyApplication.
 * While the fragment is started, local broadcasts refresh them. onStart registers two receivers
 * and onStop unregisters them, so updates arrive only between those calls. The update methods
 * write to the TextView fields, so they need onCreateView to have run first.
 */
package eu.jalvirix.dailycompanion.sections.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.GlobalProperties;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;

public class AboutFragment extends PermissionFragment {

    //region Variables
    private TextView appVersionText, pcmVersionText, pcmFotaNoteText;
    //endregion

    private LocalBroadcastManager localBroadcastManager;

    //region BroadcastReceiver
    private BroadcastReceiver versionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not read. Every value is re-read from the DailyApplication statics and
            // the whole app block is rebuilt.
            updateAppInfo();
        }
    };

    /**
     * Handles both PCM actions in one place, so either broadcast refreshes both the version line
     * and the status line.
     */
    private BroadcastReceiver pcmUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePcmVersion();
            updatePcmFotaNote();
        }
    };
    //endregion

    //region Methods
    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onSectionClosing() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.ONLY_HOME;
    }

    private void updatePcmFotaNote() {
        // An empty note shows as "---". For example, a note of "" gives "PCM status: ---" followed
        // by two line breaks.
        String fotaState = GlobalProperties.fotaNote.equals("") ? "---" : GlobalProperties.fotaNote;

        String text = String.format("PCM status: %s\n\n", fotaState);
        pcmFotaNoteText.setText(text);
    }

    private void updatePcmVersion() {
        String version;
        // Uses the same "---" placeholder rule as the status note, but checks with isEmpty.
        if (!GlobalProperties.pcmVersion.isEmpty()) {
            version = GlobalProperties.pcmVersion;
        } else {
            version = "---";
        }
        version = String.format("PCM version: %s", version);
        pcmVersionText.setText(version);
    }

    private void updateAppInfo() {
        Object[] pcmInfo;
        if (DailyApplication.pendingRequestCount > 0)
            pcmInfo = new Object[] { getString(R.string.app_name), "5.0.1", DailyApplication.emptyValueMarker, Integer.toString(DailyApplication.pendingRequestCount), DailyApplication.pendingSyncCount>0?Integer.toString(DailyApplication.pendingSyncCount):"---" };
        else
            pcmInfo = new Object[] { getString(R.string.app_name), "5.0.1", DailyApplication.emptyValueMarker, "---", DailyApplication.pendingSyncCount>0?Integer.toString(DailyApplication.pendingSyncCount):"---" };

        // The Object[] is passed as the varargs of String.format, so its length must match the
        // placeholder count.
        String text = String.format("%s\n\nApp version: %s\nRSDK version: %s\nRadio fw version: %s\nCompat Radio fw version: %s", pcmInfo);
        appVersionText.setText(text);
    }
    //endregion

    //region Override
    @Override
    public void onStop() {
        // The null check covers an onStop that comes before any onStart has created the manager.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(versionReceiver);
            localBroadcastManager.unregisterReceiver(pcmUpdateReceiver);
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (localBroadcastManager == null) {
            // The manager is taken once from the application instance and then reused. Receivers
            // are registered on every start so that each registration pairs with the unregister in
            // onStop.
            localBroadcastManager = LocalBroadcastManager.getInstance(DailyApplication.getInstance());
        }

        // One filter carries both PCM actions, so pcmUpdateReceiver only needs to be registered
        // once.
        IntentFilter pcmIntentFilter = new IntentFilter("PCM_UPDATE");
        pcmIntentFilter.addAction("BC_PCM_FOTA_UPDATE_NOTIFICATION");
        localBroadcastManager.registerReceiver(versionReceiver, new IntentFilter("BC_ON_BTR_VERSION_CALLBACK_RECEIVED"));
        localBroadcastManager.registerReceiver(pcmUpdateReceiver, pcmIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.dorvera.businessup.R.layout.about_fragment_layout, container, false);

        appVersionText = root.findViewById(com.dorvera.businessup.R.id.appVersionTxt);
        pcmVersionText = root.findViewById(com.dorvera.businessup.R.id.pcmVersionTxt);
        pcmFotaNoteText = root.findViewById(com.dorvera.businessup.R.id.pcmFotaNote);
        // Fills the text straight away so the screen is not blank before a broadcast arrives. This
        // has to follow the findViewById calls, because the update methods dereference those
        // fields.
        updateAppInfo();
        updatePcmVersion();
        updatePcmFotaNote();

        ((TextView)root.findViewById(com.dorvera.businessup.R.id.aboutTxt)).setText(Html.fromHtml(getString(com.dorvera.businessup.R.string.library_license_android)));

        return root;
    }
    //endregion
}
