/*
 * Vehicle home menu with four buttons. Three of them open in-app sections through
 * BroadcastSender.openSection, and the manual button launches the guide through AppLauncher with
 * the radio id. Creating the view clears the session token. VehicleDetailsFragment and
 * VehicleEditDialog therefore fall back to the stored or account key until a vehicle is picked in
 * the list. onReset tags two buttons with BadgeInfo help data.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import app.AppLauncher;
import app.dialog.generic.GenericDialogFragment;
import app.drive.data.BadgeInfo;
import app.prefs.GlobalProperties;
import app.radio.connection.RadioConnectionManager;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;

public class VehicleMenuFragment extends PermissionFragment implements View.OnClickListener, GenericDialogFragment.ResultListener {

    private ImageButton detailsButton;
    private ImageButton maintenanceButton;
    private ImageButton remoteButton;
    private ImageButton manualButton;

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onReset() {
        // Attaches help labels as view tags. onReset uses button fields set in onCreateView, so it
        // must not run before the view exists.
        detailsButton.setTag(new BadgeInfo(R.string.help_lbl_veh_extended_dashboard, R.string.help_lbl_veh_extended_dashboard_desc, true, 5));
        maintenanceButton.setTag(new BadgeInfo(R.string.help_lbl_veh_maintenance, R.string.help_lbl_veh_maintenance_desc, true, 2));
    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.HOME_AND_SETTINGS;
    }

    @Override
    public void onClick(View view) {
        Class<?> classToOpen = null;
        switch (view.getId()) {
            // The maintenance button opens VehicleDetailsFragment.
            case R.id.btnMaintenance: {
                classToOpen = VehicleDetailsFragment.class;
                break;
            }
            case R.id.btnExtDashboard: {
                classToOpen = ExtDashboardFragment.class;
                break;
            }
            case R.id.btnManual: {
                // The manual opens outside the app and leaves classToOpen null, so no screen is
                // pushed. "---" means that no radio id is known yet, which the guide takes as null.
                String radioId = GlobalProperties.getRadioId();
                AppLauncher.INSTANCE.openEasyGuide("---".equals(radioId) ? null : radioId);
                break;
            }
            case R.id.btnRemote: {
                classToOpen = EdaFragment.class;
                break;
            }
        }
        // Only the three in-app buttons set a class. The section opens with a null argument
        // bundle.
        if (classToOpen != null) {
            BroadcastSender.openSection(getActivity(), classToOpen, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_main_layout, container, false);
        // Clears any vehicle chosen earlier in the list, so the screens opened from here use the
        // stored key again.
        DailyApplication.setSessionToken(null);
        RadioConnectionManager.getInstance();
        View buttons = view.findViewById(R.id.btnsContainer);
        maintenanceButton = (ImageButton) buttons.findViewById(R.id.btnMaintenance);
        maintenanceButton.setOnClickListener(this);
        detailsButton = (ImageButton) buttons.findViewById(R.id.btnExtDashboard);
        detailsButton.setOnClickListener(this);
        manualButton = (ImageButton) buttons.findViewById(R.id.btnManual);
        manualButton.setOnClickListener(this);
        remoteButton = (ImageButton) buttons.findViewById(R.id.btnRemote);
        remoteButton.setOnClickListener(this);

        // The logo is adjusted only on tablets whose landscape flag resource is false.
        if (DailyApplication.tablet && !getResources().getBoolean(R.bool.landscape)) {
            BroadcastSender.adjustLogo(view.findViewById(R.id.dailyLogo), getResources());
        }

        return view;
    }

    @Override
    public void onSectionClosing() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress left by the screen before, on every resume.
        hideProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onResultWithCode(DialogFragment dialog, int requestCode, int result, Bundle extras) {
        // Reports every dialog result as unhandled.
        return false;
    }

    @Override
    public void onResult(DialogFragment dialog, int requestCode, Bundle extras) {
    }

}
