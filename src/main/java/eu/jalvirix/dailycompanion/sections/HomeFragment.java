/*
 * Shows the home screen with three image buttons that each open a section, plus an assist button
 * that either launches an external app or opens its store page. The DSE vehicle-support flag is
 * read from DseManager on every resume. After that, a local broadcast receiver keeps it current;
 * the receiver is registered in onResume and unregistered in onPause. onReset tags the buttons
 * with BadgeInfo help data, so it depends on onCreateView having already assigned the button
 * fields.
 */
package eu.jalvirix.dailycompanion.sections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;
import app.AppConstants;
import app.dialog.generic.GenericDialogFragment;
import app.drive.data.BadgeInfo;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.dse.DseFragment;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import eu.jalvirix.dailycompanion.sections.model.MultimediaSection;
import eu.jalvirix.dailycompanion.sections.vehicle.VehicleMenuFragment;

/**
 * <p>
 * Home section with the buttons leading to the main sections.
 * </p>
 */
public class HomeFragment extends PermissionFragment implements
		View.OnClickListener, GenericDialogFragment.ResultListener {

	private ImageView dseButton;
	private ImageView vehicleButton;
	private ImageView multimediaButton;
	private ImageView ivecoAssistButton;

	private View rootView;

	/**
	 * Written by both refreshDseSupport and vehicleSupportReceiver, so the value holds whichever
	 * of the two ran last.
	 */
	private boolean dseVehicleSupported;
	/**
	 * Ignores a null intent, a null action and any action other than VEHICLE_SUPPORTED, and reads
	 * the "dse_vehicle_support" extra with a default of false.
	 */
	private BroadcastReceiver vehicleSupportReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action
							.equals("eu.jalvirix.dailycompanion.corelogic.dse.VEHICLE_SUPPORTED")) {
						Bundle bundle = intent.getExtras();
						dseVehicleSupported = bundle.getBoolean(
								"dse_vehicle_support",
								false);
						Logger.logSilent(HomeFragment.class.getName(),
								"Home section Broadcast - DSE is Vehicle supported: "
										+ dseVehicleSupported);
					}
				}
			}
		}
	};

	/**
	 * Polls the DseManager singleton directly, so the flag is correct even for broadcasts sent
	 * while the receiver was unregistered during pause.
	 */
	private void refreshDseSupport() {
		dseVehicleSupported = DseManager.getInstance(getActivity())
				.isVehicleSupported();
	}

	@Override
	public boolean usesCustomBackground() {
		return true;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logSilent(this, "on create view called");
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.home_layout, container, false);

		// The three section buttons are found inside the homeBtns container, while the assist
		// button below is looked up from the root view.
		View buttonRef = rootView.findViewById(R.id.homeBtns);

		dseButton = (ImageView) buttonRef.findViewById(R.id.btnDse);
		dseButton.setOnClickListener(this);

		vehicleButton = (ImageView) buttonRef.findViewById(R.id.btnVehicle);
		vehicleButton.setOnClickListener(this);

		multimediaButton = (ImageView) buttonRef.findViewById(R.id.btnMultimedia);
		multimediaButton.setOnClickListener(this);

		ivecoAssistButton = (ImageView) rootView.findViewById(R.id.btnIvecoAssist);
		ivecoAssistButton.setOnClickListener(this);
		// The logo is adjusted only on tablets whose landscape resource flag is false, that is in
		// portrait layouts.
		if (DailyApplication.tablet
				&& !getResources().getBoolean(R.bool.landscape)) {
			BroadcastSender.adjustLogo(
					rootView.findViewById(R.id.dailyLogo),
					getResources());
		}

		return rootView;
	}

	@Override
	public void onReset() {
		// The three section buttons take their last BadgeInfo value from integer resources, while
		// the assist button uses a description string, true and a fixed 5; only the assist button
		// is null-checked.
		Resources res = getActivity().getResources();
		dseButton.setTag(new BadgeInfo(R.string.help_lbl_home_dse, 0, false, res.getInteger(R.integer.help_home_dse)));
		vehicleButton.setTag(new BadgeInfo(R.string.help_lbl_home_vehicle, 0, false, res.getInteger(R.integer.help_home_vehicle)));
		multimediaButton.setTag(new BadgeInfo(R.string.help_lbl_home_multimedia, 0, false, res.getInteger(R.integer.help_home_multimedia)));
		if (ivecoAssistButton != null) {
			ivecoAssistButton.setTag(new BadgeInfo(R.string.help_lbl_home_iveco_assist, R.string.help_lbl_home_iveco_assist_desc, true, 5));
		}
	}

	@Override
	protected void onPermissionsResult(String[] permissions, int[] grantResults) {
		super.onPermissionsResult(permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logSilent(HomeFragment.class.getName(), "HomeSection onResume");

		// manage behaviour on orientation change
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Polling happens before the receiver is registered, so any broadcast that arrives
		// afterwards overrides the polled value.
		refreshDseSupport();

		IntentFilter dseVehicleSupportIntentFilter = new IntentFilter(
				"eu.jalvirix.dailycompanion.corelogic.dse.VEHICLE_SUPPORTED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				vehicleSupportReceiver, dseVehicleSupportIntentFilter);
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so the receiver is active
		// only while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				vehicleSupportReceiver);
		super.onPause();
	}

	@Override
	public BaseActivity.FrameType getBackgroundType() {
		return BaseActivity.FrameType.DEFAULT;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	public void onClick(View v) {
		Class nextFragment = null;
		// Each of the three section buttons only picks a fragment class; for example tapping
		// btnVehicle sets VehicleMenuFragment, which openSection then shows. The assist branch
		// leaves nextFragment null, so no section is opened for it.
		switch (v.getId()) {
		case R.id.btnDse:
			nextFragment = DseFragment.class;
			break;
		case R.id.btnVehicle:
			nextFragment = VehicleMenuFragment.class;
			break;
		case R.id.btnMultimedia:
			nextFragment = MultimediaSection.class;
			break;
		case R.id.btnIvecoAssist:
			if (this.getActivity() != null){
				String ansPackageName = AppConstants.ansPackageName;
				// If the package is installed its launch intent is started; otherwise its store
				// page is opened. Both calls are skipped when the fragment has no activity.
				if (BroadcastSender.isAppInstalled(this.getActivity(), ansPackageName)){
					startActivity(BroadcastSender.getLaunchIntent(this.getActivity(), ansPackageName));
				} else {
					BroadcastSender.openStorePage(this.getActivity(), ansPackageName);
				}
			}
			break;
		}

		if (nextFragment != null) {
			BroadcastSender.openSection(getActivity(), nextFragment, null);
		}
	}

	@Override
	public boolean onResultWithCode(DialogFragment dialog, int resCode, int res,
			Bundle info) {
		// Reports handled only when resCode equals 3; res and info are not read.
		return resCode == 3;
	}

	@Override
	public void onSectionClosing() {
	}

	@Override
	public void onResult(DialogFragment dialog, int which, Bundle info) {
	}
}
