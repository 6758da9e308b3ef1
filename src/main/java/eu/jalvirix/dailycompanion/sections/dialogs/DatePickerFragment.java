/*
 * Shows a date picker dialog opened on today's date and passes the chosen date on to a listener.
 * The listener is looked up when the dialog is created: first the fragment in the main container,
 * then the host activity if that fragment is not a listener. onCreateDialog builds the dialog and
 * does the lookup. onDateSet relays the pick only while the picker view is shown.
 */
package eu.jalvirix.dailycompanion.sections.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.generic.BaseDialogFragment;

import com.dorvera.businessup.R;

import java.util.Calendar;

public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Stays null when neither the container fragment nor the activity implements the callback, and
     * then each pick is dropped.
     */
    private DatePickerDialog.OnDateSetListener listener;

    // Prefer the fragment in the main container, otherwise fall back to the host activity.
    private void findDateListener() {
        FragmentActivity activity = getActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) fragment;
        }
        if (listener == null && activity instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) activity;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months start at zero, so January is 0, which is the form DatePickerDialog
        // takes.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, this, year, month, day);
        Window window = datePickerDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // A touch outside the dialog does not cancel it, so it closes only through its own buttons
        // or back navigation.
        datePickerDialog.setCanceledOnTouchOutside(false);
        findDateListener();
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if(view.isShown()) {
            if(listener != null) {
                listener.onDateSet(view, year, month, day);
            }
        }
    }
}
