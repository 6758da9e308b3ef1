/*
 * Collects an e-mail address in a dialog, prefilled with the last address sent, and reports the
 * outcome to a ResultListener. That listener is the fragment in the main container, or else the
 * host activity. The send button is enabled only while the text matches the platform e-mail
 * pattern, and this is checked on each edit and on resume. Either button dismisses the dialog and
 * passes the trimmed text under "data". Only the send button stores the text as the new saved
 * address and reports true.
 */
package eu.jalvirix.dailycompanion.sections.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.generic.BaseDialogFragment;
import app.help2.ResultListener;
import app.log.AppPreferences;

import com.dorvera.businessup.R;

public class MailDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private EditText mailField;
    private Button sendButton;
    private ResultListener listener;
    private AppPreferences preferences;
    private View clearButton;
    boolean showClearButton = false;
    /**
     * Kept from onCreateDialog so that onResume can change the window's focus and keyboard flags.
     */
    private Dialog dialog;

    private String getSavedMail() {
        // Returns an empty string when no address has been saved yet.
        return preferences.getString("last_mail", "");
    }

    private void bindListener() {
        // The text watcher is already attached, so this prefill updates the send button's enabled
        // state for the saved address.
        mailField.setText(getSavedMail());

        FragmentActivity activity = getActivity();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof ResultListener) {
            listener = (ResultListener) fragment;
        }
        if (listener == null && activity instanceof ResultListener) {
            listener = (ResultListener) activity;

        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Dismisses first, so the dialog closes even when no listener was found; in that case the
        // result is dropped.
        dismiss();
        if (listener == null) return;
        Bundle data = new Bundle();

        data.putString("data", mailField.getText().toString().trim());

        // Any other clicked id, here btn1, counts as not sending: the text is still passed but is
        // not saved.
        boolean isSend = id == R.id.btn2;
        if (isSend)
            saveMail(data.getString("data"));
        listener.onResult(isSend, data);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences must be ready before bindListener reads the saved address at the end of this
        // method.
        preferences = AppPreferences.getInstance(getActivity());
        View inflate = inflater.inflate(R.layout.dialog_dse_mail_layout, container, false);
        mailField = (EditText) inflate.findViewById(R.id.mailEditText);
        mailField.setFocusableInTouchMode(true);
        mailField.addTextChangedListener(textWatcher);

        sendButton = (Button) inflate.findViewById(R.id.btn2);
        sendButton.setText(R.string.label_send);

        inflate.findViewById(R.id.btn1).setOnClickListener(this);
        sendButton.findViewById(R.id.btn2).setOnClickListener(this);


        clearButton = inflate.findViewById(R.id.clearMailBtn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also disables the send button, through the text watcher.
                mailField.setText("");
            }
        });
        bindListener();
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        sendButton.setEnabled(isValidEmail(mailField.getText().toString()));

        // Let the dialog take focus and show the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target.trim()).matches();
    }

    private void saveMail(String mail) {
        preferences.putString("last_mail", mail);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String mail = charSequence.toString();
            // While showClearButton is false, the clear button keeps the visibility set in the
            // layout.
            if (showClearButton)
                clearButton.setVisibility(TextUtils.isEmpty(mail) ? View.INVISIBLE : View.VISIBLE);
            sendButton.setEnabled(isValidEmail(mail));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
