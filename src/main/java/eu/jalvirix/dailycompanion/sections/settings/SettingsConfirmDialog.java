/*
 * A dialog that shows a message as either a Yes/No confirmation or a single OK alert. In confirm
 * mode, either button sends a local broadcast before dismissing. The broadcast uses the caller's
 * action name, a boolean under the caller's key that is true only for btn2, and the dialog id
 * under another caller key. Alerts only dismiss. Both show methods build their arguments on
 * pageArguments, so the base class receives the caller's settings page index.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvera.businessup.R;

public class SettingsConfirmDialog extends BaseSettingsDialog implements View.OnClickListener
{
    /**
     * Filled from the arguments in onCreateView and read by onClick.
     */
    private int dialogRequestId;
    private String actionName;
    private String confirmFieldName;
    private String dialogIdExtra;

    private LocalBroadcastManager broadcaster;
    private boolean confirmMode;

    /**
     * No isConfirm value is stored here; onCreateView defaults it to true, which puts the dialog
     * in confirm mode.
     */
    public static void showConfirmDialog(FragmentManager fm, final @StringRes int dialogResId, final int dialogId, final int settingsPageId,
                                           String action, String confirmField, String dialogIdExtra)
    {
        Bundle args = pageArguments(settingsPageId);
        args.putInt("text", dialogResId);
        args.putInt("dialogID", dialogId);
        args.putString("action", action);
        args.putString("confirmField", confirmField);
        args.putString("dialogId", dialogIdExtra);
        SettingsConfirmDialog mySettingsConfirmDialog = new SettingsConfirmDialog();
        mySettingsConfirmDialog.setArguments(args);
        mySettingsConfirmDialog.show(fm, "CONFIRM_DIALOG");
    }

    /**
     * Stores no action names and sets isConfirm to false, so onClick sends no broadcast.
     */
    public static void showAlertDialog(FragmentManager fm, final @StringRes int dialogResId, final int settingsPageId)
    {
        Bundle args = pageArguments(settingsPageId);
        args.putInt("text", dialogResId);
        args.putBoolean("isConfirm", false);
        SettingsConfirmDialog mySettingsConfirmDialog = new SettingsConfirmDialog();
        mySettingsConfirmDialog.setArguments(args);
        mySettingsConfirmDialog.show(fm, "ALERT_DIALOG");
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // btn1 (No) sends false and btn2 (Yes) sends true. Dismissing without either button sends
        // nothing.
        if(confirmMode)
        {
            Intent resultIntent = new Intent(actionName);
            resultIntent.putExtra(confirmFieldName, id == R.id.btn2);
            resultIntent.putExtra(dialogIdExtra, dialogRequestId);
            broadcaster.sendBroadcast(resultIntent);
        }

        dismiss();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.dialog_generic_layout, container, false);

        Bundle args = getArguments();

        dialogRequestId = args.getInt("dialogID", 0);
        actionName = args.getString("action", "");
        confirmFieldName = args.getString("confirmField", "");
        dialogIdExtra = args.getString("dialogId", "");

        layout.findViewById(R.id.dialogTitle).setVisibility(View.GONE);
        // -1 marks a missing int resource; in that case the text is read as a String stored under
        // the same key.
        int msgResId = args.getInt("text", -1);
        if(msgResId != -1)
        {
            ((TextView)layout.findViewById(R.id.dialogMessage)).setText(msgResId);
        }
        else
        {
            ((TextView)layout.findViewById(R.id.dialogMessage)).setText(args.getString("text", ""));
        }

        confirmMode = args.getBoolean("isConfirm", true);

        // In alert mode btn1 is hidden and btn2 becomes the single OK button.
        if(confirmMode)
        {
            layout.findViewById(R.id.btn1).setOnClickListener(this);
            ((TextView)layout.findViewById(R.id.btn1)).setText(R.string.label_no);
        }
        else
        {
            layout.findViewById(R.id.btn1).setVisibility(View.GONE);

        }
        layout.findViewById(R.id.btn2).setOnClickListener(this);
        ((TextView)layout.findViewById(R.id.btn2)).setText(confirmMode ? R.string.label_yes : R.string.label_ok);

        // This field is separate from the base class's private one, and only onClick uses it.
        broadcaster = LocalBroadcastManager.getInstance(getActivity());

        return layout;
    }
}
