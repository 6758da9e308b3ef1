/*
 * Shows one vehicle's name, plate and VIN above a one-page pager, or an empty state when no usable
 * vehicle is found. onCreateView picks a vehicle key from saved state, the stored secure
 * preference or the session token. It loads that key's record from VehicleDatabase and then calls
 * showEmptyState or showVehicleContent. While the fragment is started, two local broadcast
 * receivers keep the screen current: one applies and saves name and plate edits, such as those
 * VehicleEditDialog sends, and the other reloads the vehicle when a new VIN is read. vinKey,
 * vinContainer and currentVin are the shared state that every one of these paths reads and
 * replaces.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import app.model.Trip;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;

import com.dorvera.businessup.R;
import com.viewpagerindicator.CirclePageIndicator;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.widget.ScalableImageButton;

public class VehicleDetailsFragment extends PermissionFragment implements View.OnClickListener {

    public static final String TAG = VehicleDetailsFragment.class.getName();

    /**
     * External key of the shown vehicle, or null when there is none. It is the value written to
     * instance state, and every database lookup in this class uses it.
     */
    private String vinKey;
    private TextView nameView;
    private TextView plateView;
    private TextView vinView;
    private TextView emptyView;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    /**
     * VIN of the shown vehicle. onCreateView shows content only when it passes
     * BroadcastSender.isValidVin.
     */
    private String currentVin;
    private ScalableImageButton listButton;
    private ScalableImageButton editButton;
    /**
     * Database record whose title, subtitle and remote id fill the name, plate and VIN views. Both
     * receivers replace it.
     */
    private Trip vinContainer;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shows the received name and plate ("---" when null or empty), writes both to the record for
     * vinKey, and then reloads vinContainer.
     */
    private BroadcastReceiver vehicleChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            String name = args.getString("BUNDLE_VEHICLE_NAME");
            String plate = args.getString("BUNDLE_VEHICLE_PLATE");
            setNameText(name);
            saveVehicleName(name);
            setPlateText(plate);
            saveVehiclePlate(plate);
            // The reload comes after both saves, so vinContainer reflects the values just stored
            // rather than the ones loaded earlier.
            vinContainer = VehicleDatabase.findVinContainerByKey(vinKey);

        }
    };

    /**
     * Despite its name, this sets up the pager: a fresh one-page adapter, the circle indicator
     * bound to it, and a listener that broadcasts ON_HELP_LAYOUT_CHANGED on each page selection.
     * showVehicleContent calls it on every show, so each call replaces the adapter and listener.
     */
    private void registerPermissionReceiver() {
        FragmentManager fragmentManager = getChildFragmentManager();
        VehiclePagerAdapter adapter = new VehiclePagerAdapter(fragmentManager, getResources());
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ON_HELP_LAYOUT_CHANGED"));
            }
        });
        BroadcastSender.styleIndicator(getActivity(), pageIndicator, false);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.COMPLETE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills all three text views with "---" and disables both buttons, so neither the vehicle list
     * nor the edit dialog can be opened. It also swaps the pager for the no-vehicle text.
     */
    private void showEmptyState() {
        nameView.setText("---");
        plateView.setText("---");
        vinView.setText("---");
        listButton.setEnabled(false);
        editButton.setEnabled(false);
        viewPager.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Enables the buttons, shows the pager and fills the details. vinContainer must already be
     * set, because populateDetails reads it without a null check; both callers assign it first.
     */
    private void showVehicleContent() {
        listButton.setEnabled(true);
        editButton.setEnabled(true);
        viewPager.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        registerPermissionReceiver();
        populateDetails();
    }

    /**
     * Returns null when no key is stored, which sends onCreateView to the empty state.
     */
    private String getStoredVin() {
        return getSecurePrefs().getString("CURRENT_VIN_CONTAINER_EXTERNAL_KEY", null);
    }

    /**
     * Static, and reads through the application instance, so it does not depend on the fragment
     * being attached.
     */
    private static SharedPreferences getSecurePrefs() {
        return DailyApplication.getInstance().getSharedPreferences("APPLICATION_SHARED_SECURE", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_card_main_layout, container, false);
        listButton = (ScalableImageButton) view.findViewById(R.id.list_vehicles_btn);
        listButton.setOnClickListener(this);
        nameView = (TextView) view.findViewById(R.id.vehicle_name);
        plateView = (TextView) view.findViewById(R.id.vehicle_plate);
        vinView = (TextView) view.findViewById(R.id.vehicle_vin);
        emptyView = (TextView) view.findViewById(R.id.no_vehicle);
        viewPager = (ViewPager) view.findViewById(R.id.slidePagerVehicle);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator_vehicle);
        editButton = (ScalableImageButton) view.findViewById(R.id.edit_vehicle_btn);
        editButton.setOnClickListener(this);
        // Key priority: first a key saved in instance state, then the stored preference when there
        // is no session token, otherwise the session token. Example: on a fresh start with a null
        // session token, the key comes from preferences.
        if (savedInstanceState != null && savedInstanceState.getString("mCurrentVehicleVINexternalKey") != null) {
            vinKey = savedInstanceState.getString("mCurrentVehicleVINexternalKey");
            // Whatever this assigns is overwritten a few lines later from the container's remote
            // id.
            currentVin = VehicleDatabase.getVinByExternalKey(vinKey);
        } else if (DailyApplication.getSessionToken() == null) {
            vinKey = getStoredVin();
        } else {
            vinKey = DailyApplication.getSessionToken();
        }
        if (vinKey == null) {
            showEmptyState();
        } else {
            // Reached only with a non-null key. The returned record is used directly.
            vinContainer = VehicleDatabase.findVinContainerByKey(vinKey);
            currentVin = vinContainer.getRemoteId();
            // A key can exist while its VIN fails validation; that case also shows the empty
            // state.
            if (!BroadcastSender.isValidVin(currentVin)) {
                showEmptyState();
            } else {
                showVehicleContent();
            }
        }
        return view;
    }

    /**
     * Maps title to name, subtitle to plate and remote id to VIN. Name and plate fall back to
     * "---", but the VIN is shown exactly as stored.
     */
    private void populateDetails() {
        setNameText(vinContainer.getTitle());
        setPlateText(vinContainer.getSubtitle());
        setVinText(vinContainer.getRemoteId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing the key only when present keeps the null check in onCreateView falling through
        // to the other key sources.
        if (vinKey != null) {
            outState.putString("mCurrentVehicleVINexternalKey", vinKey);
        }
    }

    @Override
    public void onSectionClosing() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager stored here is the one onStop unregisters from, so the two calls must stay
        // paired. Broadcasts sent while the fragment is stopped are not received.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(vehicleChangedReceiver, new IntentFilter("ON_VEHICLE_DETAIL_CHANGED"));
        broadcastManager.registerReceiver(newVinReceiver, new IntentFilter("eu.jalvirix.dailycompanion.ON_NEW_VIN_READ"));
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(vehicleChangedReceiver);
        broadcastManager.unregisterReceiver(newVinReceiver);
    }

    /**
     * Re-reads the key from secure preferences, not the session token, and then needs both the
     * record and its VIN. Each missing step is logged silently and leaves the views unchanged, but
     * vinKey and vinContainer have already been overwritten by then.
     */
    private BroadcastReceiver newVinReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            vinKey = getSecurePrefs().getString("CURRENT_VIN_CONTAINER_EXTERNAL_KEY", null);
            if (vinKey == null) {
                Logger.logSilent(TAG, "mCurrentVehicleVINexternalKey not found");
            } else {
                vinContainer = VehicleDatabase.findVinContainerByKey(vinKey);
                if (vinContainer == null) {
                    Logger.logSilent(TAG, "vinContainer not found");
                } else {
                    // Here the VIN comes from getVinByExternalKey and is only null-checked,
                    // whereas onCreateView takes the container's remote id and runs isValidVin on
                    // it.
                    currentVin = VehicleDatabase.getVinByExternalKey(vinKey);
                    if (currentVin == null) {
                        Logger.logSilent(TAG, "mCurrentVehicleVIN not found");
                    } else {
                        showVehicleContent();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // The list button opens VehicleListFragment in VEHICLE_CARD mode. The edit button shows
        // VehicleEditDialog in the child fragment manager.
        switch (view.getId()) {
            case R.id.list_vehicles_btn: {
                Bundle b = new Bundle();
                b.putSerializable("BUNDLE_TYPE", VehicleListFragment.ListMode.VEHICLE_CARD);
                BroadcastSender.openSection(getActivity(), VehicleListFragment.class, b);
                break;
            }
            case R.id.edit_vehicle_btn: {
                new VehicleEditDialog().show(getChildFragmentManager(), VehicleEditDialog.TAG);
                break;
            }
        }
    }

    /**
     * Null or empty text shows "---". The same rule applies to the name.
     */
    private void setPlateText(@Nullable String text) {
        plateView.setText(text == null || text.isEmpty() ? "---" : text);
    }

    private void setVinText(String text) {
        vinView.setText(text);
    }

    /**
     * Stores the name by calling VehicleDatabase.setPathToPhoto on the record, which is looked up
     * again by vinKey.
     */
    private void saveVehicleName(String name) {
        VehicleDatabase.setPathToPhoto(VehicleDatabase.findVinContainerByKey(vinKey), name);
    }

    /**
     * Stores the plate by calling VehicleDatabase.setVehicleName on the record, which is looked up
     * again by vinKey.
     */
    private void saveVehiclePlate(String plate) {
        VehicleDatabase.setVehicleName(VehicleDatabase.findVinContainerByKey(vinKey), plate);
    }

    private void setNameText(@Nullable String text) {
        nameView.setText(text == null || text.isEmpty() ? "---" : text);
    }

    /**
     * Holds exactly one page, and getItem creates a new VehicleFragment whenever the pager asks
     * for it.
     */
    public class VehiclePagerAdapter extends FragmentStatePagerAdapter {

        public VehiclePagerAdapter(FragmentManager fm, Resources res) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new VehicleFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }

    }

}
