/*
 * Shows a one-screen dialog whose title and description are read from the fragment arguments under
 * the keys "BUNDLE_TITLE" and "BUNDLE_DESCRIPTION". Its close button dismisses the dialog.
 */
package eu.jalvirix.dailycompanion.sections.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.generic.BaseDialogFragment;

import com.dorvera.businessup.R;

public class BonusMalusDialogFragment extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_dse_marker_event, container, false);
        // The caller must set arguments before showing the dialog, because the bundle is read
        // below with no null check.
        Bundle arg = getArguments();

        TextView text = inflate.findViewById(R.id.bonus_malus_title);
        text.setText(arg.getString("BUNDLE_TITLE"));

        // The same TextView variable is reused for the description field.
        text = inflate.findViewById(R.id.bonus_malus_description);
        text.setText(arg.getString("BUNDLE_DESCRIPTION"));

        Button button = inflate.findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dismiss();
            }
        });

        return inflate;
    }
}
