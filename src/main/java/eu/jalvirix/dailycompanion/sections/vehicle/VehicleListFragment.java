/*
 * Lists every vehicle in VehicleDatabase in one of two modes, taken from the BUNDLE_TYPE argument.
 * In VEHICLE_CARD mode a tap makes that vehicle current, by setting the session token and
 * reloading VehicleSnapshot, and then goes back. In DSE mode each tap toggles the vehicle in the
 * application's recipient set, and the last selected vehicle cannot be removed. The list is
 * rebuilt from the database on resume if it already has entries, and whenever a new VIN is read
 * while the fragment is resumed. listMode is static so the static adapter can pick placeholder
 * images by mode, which means it holds the mode of the most recently created view.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;
import app.storage.BroadcastSender;
import app.storage.RecordParcel;
import app.storage.VehicleDatabase;
import app.storage.VehicleSnapshot;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VehicleListFragment extends PermissionFragment {

    /**
     * Replaced, not mutated, on each refresh; the adapter is handed the same new list.
     */
    private ArrayList<RecordParcel> vehicles = new ArrayList<>();
    private static ListMode listMode;
    private ListView listView;
    private VehicleListAdapter adapter;
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshes only after onCreateView has created the adapter.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                vehicles = RecordParcel.fromTrips(VehicleDatabase.getAllVinContainers());
                adapter.setVehicles(vehicles);
            }
        }
    };

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.COMPLETE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_list, container, false);
        listView = (ListView) view.findViewById(R.id.vehicle_list);
        LoadingView loading = (LoadingView) view.findViewById(R.id.loadingViewLogin);
        // Arguments must carry BUNDLE_TYPE. A null mode would make the switch throw
        // NullPointerException.
        listMode = (ListMode) getArguments().getSerializable("BUNDLE_TYPE");
        switch (listMode) {
            case DSE: {
                // DSE allows several rows to be chosen. The recipient set is the real record of
                // the selection.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                showMessage(getString(R.string.dse_choose_vehicle));
                break;
            }
            case VEHICLE_CARD:
            default: {
                showMessage(getString(R.string.label_choose_vehicle));
                break;
            }

        }
        // Initial load, which also creates the adapter and attaches the click listener.
        showVehicles(RecordParcel.fromTrips(VehicleDatabase.getAllVinContainers()));
        return view;
    }

    @Override
    public void onSectionClosing() {
        showMessage(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // A newly read VIN may add a vehicle to the list.
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("eu.jalvirix.dailycompanion.ON_NEW_VIN_READ"));
        // Refreshes only when the list already has entries. An empty list stays empty on resume
        // until a new-VIN broadcast arrives.
        if (!vehicles.isEmpty() && adapter != null) {
            vehicles = RecordParcel.fromTrips(VehicleDatabase.getAllVinContainers());
            adapter.setVehicles(vehicles);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A vehicle is identified by its parcel title, which this code treats as the VIN.
            String vin = vehicles.get(position).getTitle();
            switch (listMode) {
                case DSE: {
                    Set<String> vehiclesSelected = DailyApplication.getRecipients();
                    // the last selected vehicle cannot be deselected
                    if (vehiclesSelected.size() == 1 && vehiclesSelected.contains(vin)) {
                        return;
                    }
                    if (vehiclesSelected.contains(vin)) {
                        vehiclesSelected.remove(vin);
                    } else {
                        vehiclesSelected.add(vin);
                    }
                    DailyApplication.setRecipients(vehiclesSelected);
                    // Toggles the tapped row's checkmark in place, since the adapter is not
                    // redrawn here.
                    updateCheckmark(view);
                    break;
                }
                case VEHICLE_CARD:
                default: {
                    // Sets the session token to the vehicle's external key. VehicleDetailsFragment
                    // and VehicleEditDialog read it in preference to the stored key.
                    DailyApplication.setSessionToken(VehicleDatabase.getExternalKeyByVin(vin));
                    // The snapshot is cleared before it loads the chosen vehicle.
                    VehicleSnapshot.getInstance().clearInstance();
                    VehicleSnapshot.getInstance().loadFromDatabase(vin);
                    getActivity().onBackPressed();
                    break;
                }

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is only active while the
        // fragment is resumed.
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("list", vehicles);
        super.onSaveInstanceState(outState);
    }

    private void updateCheckmark(View v) {
        ImageView checked = (ImageView) v.findViewById(R.id.checked);
        // Flips the checkmark between visible and invisible.
        checked.setVisibility(toVisibility(checked.getVisibility()));
    }

    private void showVehicles(ArrayList<RecordParcel> vehicles) {
        this.vehicles = vehicles;
        adapter = new VehicleListAdapter(getActivity(), this.vehicles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private int toVisibility(int visibility) {
        // VISIBLE becomes INVISIBLE, and any other value, GONE included, becomes VISIBLE.
        return visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
    }

    @Override
    public void onReset() {
    }

    public enum ListMode {
        VEHICLE_CARD,
        DSE
    }

    /**
     * The base ArrayAdapter gets no items and resource 0. getCount and getView work from the
     * vehicles list instead.
     */
    private static class VehicleListAdapter extends ArrayAdapter<String> {

        List<RecordParcel> vehicles;
        Context context;

        /**
         * context must be an Activity, because getView casts it to one to inflate rows.
         */
        VehicleListAdapter(Context context, List<RecordParcel> vehicles) {
            super(context, 0);
            this.context = context;
            this.vehicles = vehicles;
        }

        void setVehicles(List<RecordParcel> storedList) {
            this.vehicles = storedList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return vehicles != null ? vehicles.size() : 0;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Logger.logSilent("VEHICLE_LIST", "getView() of item " + position);
            ViewHolder holder;
            // Inflates a row and caches its views in a holder only when nothing can be recycled;
            // otherwise it reuses the holder stored in the view's tag.
            if (convertView == null) {
                Activity activity = (Activity) context;
                convertView = activity.getLayoutInflater().inflate(R.layout.vehicle_list_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.vehicle_name);
                holder.plateView = (TextView) convertView.findViewById(R.id.vehicle_plate);
                holder.pictureView = (ImageView) convertView.findViewById(R.id.vehicle_picture);
                holder.checkedView = (ImageView) convertView.findViewById(R.id.checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // nameView gets the subtitle, or the title when the subtitle is null; plateView gets
            // the description, or "---". Example: a null subtitle with title "X" puts "X" in
            // nameView.
            boolean hasPlate = vehicles.get(position).getSubtitle() != null;
            boolean hasName = vehicles.get(position).getDescription() != null;
            String plateText = hasPlate ? vehicles.get(position).getSubtitle() : vehicles.get(position).getTitle();
            String nameText = hasName ? vehicles.get(position).getDescription() : "---";
            String id = vehicles.get(position).getTitle();
            holder.nameView.setText(plateText);
            holder.plateView.setText(nameText);
            Logger.logSilent("VEHICLE_LIST", "Path to photo: " + vehicles.get(position).getImagePath());
            Set<String> vehiclesSelected = DailyApplication.getRecipients();
            // The checkmark follows the recipient set in both modes, keyed by title.
            holder.checkedView.setVisibility(vehiclesSelected.contains(id) ? View.VISIBLE : View.INVISIBLE);
            if (vehicles.get(position).getImagePath() != null) {
                Bitmap avatar;
                // A failed image load is printed and the row falls back to the mode's
                // placeholder.
                try {
                    avatar = BroadcastSender.loadAvatarBitmap(context.getResources(), vehicles.get(position).getImagePath(), R.drawable.vehicle_avatar_mask);
                    holder.pictureView.setImageBitmap(avatar);
                    holder.pictureView.setScaleType(ImageView.ScaleType.CENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.pictureView.setBackgroundResource(listMode == ListMode.VEHICLE_CARD ? R.drawable.vehicle_list_vehicle_card_avatar_btn : R.drawable.vehicle_list_dse_avatar_btn);
                    holder.pictureView.setImageDrawable(null);
                }
            } else {
                // VEHICLE_CARD uses one placeholder and any other mode uses the DSE placeholder.
                // The image is cleared so a recycled row does not keep an earlier photo.
                int imageResource = listMode == ListMode.VEHICLE_CARD ? R.drawable.vehicle_list_vehicle_card_avatar_btn : R.drawable.vehicle_list_dse_avatar_btn;
                holder.pictureView.setBackgroundResource(imageResource);
                holder.pictureView.setImageDrawable(null);
            }
            return convertView;
        }

        private static class ViewHolder {
            TextView nameView;
            TextView plateView;
            ImageView pictureView;
            ImageView checkedView;
        }

    }

}
