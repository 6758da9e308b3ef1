/*
 * Dialog for editing the current vehicle's name and plate. It loads the record by the session
 * token, or by AccountSession's current VIN key when no token is set, and prefills both fields
 * from its title and subtitle. Cancel hides the keyboard and dismisses. Confirm broadcasts
 * ON_VEHICLE_DETAIL_CHANGED with both texts and dismisses, leaving VehicleDetailsFragment's
 * receiver to display and save them. The dialog itself writes nothing to the database.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import app.dialog.generic.BaseDialogFragment;
import app.model.AccountSession;
import app.model.Trip;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

public class VehicleEditDialog extends BaseDialogFragment {

    public static final String TAG = VehicleEditDialog.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vehiche_edit_layout, container, false);
        EditText vehicleName = (EditText) view.findViewById(R.id.vehicle_name);
        EditText vehiclePlate = (EditText) view.findViewById(R.id.vehicle_plate);
        // Same preference as elsewhere in this package: the session token wins whenever it is
        // non-null.
        String token = DailyApplication.getSessionToken() == null ? AccountSession.getCurrentVinKey() : DailyApplication.getSessionToken();
        // The record is used without a null check, so the chosen key must exist in the database.
        Trip vin = VehicleDatabase.findVinContainerByKey(token);
        vehicleName.setText(vin.getTitle());
        vehiclePlate.setText(vin.getSubtitle());
        ((Button) view.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard before dismissing, so it does not stay open over the screen
                // below.
                BroadcastSender.hideKeyboard(getActivity());
                dismiss();
            }
        });
        ((Button) view.findViewById(R.id.btn2)).setOnClickListener(v -> {
                BroadcastSender.hideKeyboard(getActivity());
                Bundle bundle = new Bundle();
                // Texts are sent exactly as typed. Empty strings reach the receiver, which
                // displays them as "---".
                bundle.putString("BUNDLE_VEHICLE_NAME", vehicleName.getText().toString());
                bundle.putString("BUNDLE_VEHICLE_PLATE", vehiclePlate.getText().toString());
                BroadcastSender.send(getActivity(), "ON_VEHICLE_DETAIL_CHANGED", bundle);
                dismiss();
            });
        return view;
    }
}
