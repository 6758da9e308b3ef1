/*
 * A settings page for a custom background image and for resetting the ext dash. The flag and the
 * image URI are stored in AppPreferences. Turning the switch on with no stored URI opens an image
 * picker. The picked URI is kept in selectedImageUri, and on resume createPermissionReceiver takes
 * a persistable permission for it and runs an ImageCheckTask. onResult stores the URI if the check
 * passed, or turns the flag off and shows an alert if it failed. The reset button opens a confirm
 * dialog whose broadcast answer triggers resetExtDash.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.help2.PanelListener;
import app.log.AppPreferences;
import app.log.Logger;
import app.storage.BroadcastSender;
import app.storage.Debouncer;
import app.storage.ImageCheckTask;
import app.storage.ImageUtils;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;

import com.dorvera.businessup.R;

public class GeneralSettingsFragment extends PermissionFragment implements PanelListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ImageCheckTask.ResultListener
{
    /**
     * Set only when the switch opens the picker, so that cancelling turns the flag off again.
     * Being static, it is shared by all instances of this fragment.
     */
    private static boolean pendingImagePick;

    private Switch customBackgroundSwitch;
    private TextView backgroundPathLabel;
    private String selectedImageUri;
    /**
     * Only the read and write grant bits from a request-1 picker result;
     * takePersistableUriPermission uses them.
     */
    private int imagePermissionFlags;
    private AppPreferences settingsStore;

    /**
     * Called on every resume. With a pending URI it takes a persistable permission on KitKat and
     * later, then starts check type 0, whose answer arrives in onResult. Without one it only shows
     * the stored path with the stored flag.
     */
    private void createPermissionReceiver()
    {
        boolean checked = isCustomBackgroundEnabled();
        if (selectedImageUri != null)
        {
            Logger.logSilent(this, "Chosen file uri: " + selectedImageUri);
            Context context = getActivity();
            Uri uri = Uri.parse(selectedImageUri);
            // On KitKat and later, pickImage launches only request 1, whose result sets
            // imagePermissionFlags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                context.getContentResolver().takePersistableUriPermission(uri, imagePermissionFlags);
                Logger.logSilent(this, "Requesting persistable permission for reading uri");
            }
            showProgress();
            new ImageCheckTask(context, 0, this, uri).execute();
        }
        else
        {
            showBackgroundPath((String)null, checked);
        }
    }

    /**
     * Returns the stored background URI, or "" when none is stored; callers treat empty as no
     * image.
     */
    private String registerPermissionReceiver()
    {
        return settingsStore.getString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", "");
    }

    private boolean isCustomBackgroundEnabled()
    {
        return settingsStore.getBoolean("eu.jalvirix.dailycompanion.CUSTOM_BG_FLAG_PREF", false);
    }

    private void resetExtDash()
    {
        BroadcastSender.sendResetExtDash(getActivity());
    }

    /**
     * The flag is stored first. The picker opens only when turning on with no stored URI;
     * otherwise only the flag changes.
     */
    private void setCustomBackground(boolean checked)
    {
        saveBackgroundFlag(checked);
        if(checked && TextUtils.isEmpty(registerPermissionReceiver()))
        {
            pendingImagePick = true;
            pickImage();
        }
    }

    private void saveBackgroundFlag(boolean checked)
    {
        settingsStore.putBoolean("eu.jalvirix.dailycompanion.CUSTOM_BG_FLAG_PREF", checked);
    }

    /**
     * Debouncer.isReady gates repeated taps. Below KitKat a GET_CONTENT chooser is used with
     * request 0; otherwise an OPEN_DOCUMENT picker for openable images with request 1. If no
     * activity resolves the intent, nothing is launched.
     */
    private void pickImage()
    {
        if (Debouncer.isReady())
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");

                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.settings_general_pick_image_title)), 0);
                }
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                {
                    startActivityForResult(intent, 1);
                }
            }
        }
    }



    @Override
    public void onReset()
    {
        Logger.logSilent(this, "setHelpTags");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if((requestCode == 0)
                || (1 == requestCode))
        {
            if (resultCode != Activity.RESULT_OK)
            {
                Logger.logSilent(this, "onActivityResult -> PICK_IMAGE_ID RESULT_CANCELED");
                // A cancelled pick that came from the switch turns the flag off. The next resume
                // then shows the switch unchecked through showBackgroundPath.
                if(pendingImagePick)
                {
                    saveBackgroundFlag(false);
                }
            }
            else
            {
                Logger.logSilent(this, "onActivityResult -> PICK_IMAGE  RESULT_OK . data: " + data.getDataString());
                if (requestCode == 0)
                {
                    selectedImageUri = data.getDataString();
                }
                else
                {
                    selectedImageUri = data.getDataString();
                    imagePermissionFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            // Cleared after every picker result, whether it was cancelled or OK.
            pendingImagePick = false;
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only the custom background switch registers this listener.
        if(buttonView.getId() == R.id.customBackgroundSwitch)
        {
            setCustomBackground(isChecked);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dialog id 0 and page 0. The answer arrives in extDashReceiver.
        if(v.getId() == R.id.resetExtDashBtn)
        {
            SettingsConfirmDialog
                    .showConfirmDialog(getChildFragmentManager(), R.string.settings_general_reset_ext_dash_msg, 0, 0, "BROADCAST_EXT_DASH_CONFIRM_DIALOG",
                            "BROADCAST_EXT_DASH_EXTRA_CONFIRMED",
                            "BROADCAST_EXTRA_DIALOG_ID");
        }
        else
        {
            // The only other registered click view is the choose-image button. It opens the picker
            // without setting pendingImagePick, so cancelling leaves the flag unchanged.
            pickImage();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        settingsStore = AppPreferences.getInstance(getActivity());
        View rootView = inflater.inflate(R.layout.settings_general, container, false);
        backgroundPathLabel = (TextView)rootView.findViewById(R.id.backgroundPathLabel);
        rootView.findViewById(R.id.resetExtDashBtn).setOnClickListener(this);

        rootView.findViewById(R.id.customBgBtn).setOnClickListener(this);

        customBackgroundSwitch = (Switch)rootView.findViewById(R.id.customBackgroundSwitch);

        // Restores a URI that was picked but not yet checked, so the next resume still validates
        // it.
        if(savedInstanceState != null)
        {
            selectedImageUri = savedInstanceState.getString("selectedImageUriString", null);
        }
        return rootView;
    }

    @Override
    public void onPause()
    {
        ConnectionPropagator.unregisterListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(extDashReceiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On the first resume the switch listener is attached only after this call, so the
        // setChecked in showBackgroundPath does not call setCustomBackground.
        createPermissionReceiver();
        customBackgroundSwitch.setOnCheckedChangeListener(this);
        IntentFilter filter = new IntentFilter("eu.jalvirix.dailycompanion.BROADCAST_ACTION_SELECTED_APP");
        filter.addAction("BROADCAST_EXT_DASH_CONFIRM_DIALOG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(extDashReceiver, filter);
        ConnectionPropagator.registerListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending, unchecked URI is saved; onResult clears it once the check finishes.
        if(selectedImageUri != null)
        {
            outState.putString("selectedImageUriString", selectedImageUri);
        }
    }

    @Override
    public void onResult(int type, boolean result)
    {
        hideProgress();
        // Type 0 is the check started by createPermissionReceiver. If it passes and the URI
        // differs from the stored one, the URI is saved and the cached background released; the
        // same URI is left alone. If it fails, the flag is turned off, an alert is shown and the
        // stored path is shown unchecked. selectedImageUri is cleared either way, so the next
        // resume does not check it again.
        if(type == 0)
        {
            String uri = selectedImageUri;

            boolean checked = isCustomBackgroundEnabled();
            if(result && selectedImageUri != null && !selectedImageUri.equals(registerPermissionReceiver()))
            {
                saveImageUri(selectedImageUri);
                ImageUtils.releaseBackground();
            }
            else if(!result)
            {
                Logger.logSilent(this, "Fallback-> disabling custom background flag");
                saveBackgroundFlag(false);

                SettingsConfirmDialog.showAlertDialog(getChildFragmentManager(), R.string.settings_general_open_custom_bg_error, 0);
                uri = null;
                checked = false;
            }
            selectedImageUri = null;
            showBackgroundPath(uri, checked);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // Nothing to do
    }

    @Override
    public void onSectionClosing()
    {
        // Nothing to do
    }

    private void saveImageUri(String selectedImageUri)
    {
        settingsStore.putString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", selectedImageUri);
    }

    /**
     * A null uri falls back to the stored one. An empty result turns the flag and the switch off
     * and leaves the label unchanged; otherwise the label shows the URI's path part.
     */
    private void showBackgroundPath(String uri, boolean checked)
    {
        if(uri == null)
        {
            uri = registerPermissionReceiver();
            Logger.logSilent(this, "Loading saved uri path: " + uri);
        }

        if(TextUtils.isEmpty(uri))
        {
            saveBackgroundFlag(false);
            checked = false;
        }
        else
        {
            Uri imageUri = Uri.parse(uri);
            backgroundPathLabel.setText(imageUri.getPath());
        }
        customBackgroundSwitch.setChecked(checked);
    }

    /**
     * The filter also includes the selected-app action, but only the confirm action is handled. A
     * true extra triggers the ext dash reset.
     */
    private BroadcastReceiver extDashReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if("BROADCAST_EXT_DASH_CONFIRM_DIALOG".equals(intent.getAction()))
            {
                boolean confirmed = intent.getBooleanExtra("BROADCAST_EXT_DASH_EXTRA_CONFIRMED", false);

                if(confirmed)
                {
                    resetExtDash();
                }
            }
        }
    };
}
