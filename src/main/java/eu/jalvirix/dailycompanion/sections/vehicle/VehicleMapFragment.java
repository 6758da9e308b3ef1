/*
 * Shows a vehicle's last known position on an embedded map, with a marker, alongside the vehicle
 * name and last-seen text. The arguments must contain latitude and longitude as strings
 * Float.parseFloat accepts, plus vehicleName and lastLocationDateFormatted. The fragment forwards
 * its lifecycle calls to the MapView. The zoom button hands the position to an external app,
 * choosing a precise or approximate call depending on location permissions, or opens that app's
 * store page when it is missing.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppConstants;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.PermissionFragment;

public class VehicleMapFragment extends PermissionFragment implements OnMapReadyCallback, View.OnClickListener {

    private static final String TAG = VehicleMapFragment.class.getName();
    /**
     * Parsed from the arguments in onCreateView and read by onMapReady and the zoom button.
     */
    private LatLng location;
    private GoogleMap map;
    private MapView mapView;
    private ImageButton zoomButton;

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_map, container, false);
        zoomButton = (ImageButton) view.findViewById(R.id.btn_zoom_to_location);
        zoomButton.setOnClickListener(this);
        mapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView needs onCreate with the saved state before getMapAsync. Its later lifecycle
        // calls are forwarded below.
        mapView.onCreate(savedInstanceState);
        // location is assigned after this call, so onMapReady relies on the callback arriving
        // after onCreateView returns.
        mapView.getMapAsync(this);
        Bundle args = getArguments();
        // A missing or non-numeric value throws here, which fails view creation.
        float lat = Float.parseFloat(args.getString("latitude"));
        float lng = Float.parseFloat(args.getString("longitude"));
        this.location = new LatLng(lat, lng);
        ((TextView) view.findViewById(R.id.vehicle_name)).setText(args.getString("vehicleName"));
        ((TextView) view.findViewById(R.id.vehicle_last_seen)).setText(args.getString("lastLocationDateFormatted"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Forwarded before super.onPause, mirroring onResume, which forwards after super.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroyed together with the fragment's view, because the MapView belongs to that view.
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Returns true only when both fine and coarse location are granted.
     */
    private boolean createPermissionReceiver() {
        return ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    // Opens the vehicle position in the external app, or its store page when it is not installed
    private void registerPermissionReceiver() {
        if (BroadcastSender.isAppInstalled(getActivity(), AppConstants.truckPackageName)) {
            // Both permissions granted gives the precise call; any other case gives the
            // approximate one. The coordinates pass as String.valueOf of the doubles.
            if (createPermissionReceiver()) {
                BroadcastSender.showLocationOnMap(getActivity(), String.valueOf(location.latitude), String.valueOf(location.longitude));
            } else {
                BroadcastSender.showApproximateLocation(getActivity(), String.valueOf(location.latitude), String.valueOf(location.longitude));
            }
        } else {
            BroadcastSender.openStorePage(getActivity(), AppConstants.truckPackageName);
        }
    }

    @Override
    public void onSectionClosing() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.logSilent(TAG, "onMapReady");
        this.map = googleMap;
        // Adds 50 pixels of top padding to the map.
        map.setPadding(0, 50, 0, 0);
        map.addMarker(new MarkerOptions().position(location).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
        // Centers on the vehicle at zoom level 15 without animating.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0F));
        // Returns only when both permissions are denied, so the my-location layer is enabled when
        // either one is granted. This is looser than createPermissionReceiver, which needs both.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onClick(View v) {
        // The zoom button is the only view wired to this listener.
        switch (v.getId()) {
            case R.id.btn_zoom_to_location: {
                registerPermissionReceiver();
                break;
            }
        }
    }

}
