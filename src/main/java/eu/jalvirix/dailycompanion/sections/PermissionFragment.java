package eu.jalvirix.dailycompanion.sections;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.help.HelpOverlay;
import app.help2.PanelListener;
import app.help2.SelectionListener;
import app.log.AppPreferences;
import app.log.Logger;
import app.storage.PermissionUtil;

import eu.jalvirix.dailycompanion.activity.BaseActivity;

/**
 * Base class for fragments that may require application permissions.
 * It requests the permissions and receives the requests result via a local broadcast.
 * The {@link AnimatedFragment} class is also inherited here to provide custom animations.
 */

abstract public class PermissionFragment extends AnimatedFragment implements PanelListener
{
    // the host activity, when it implements the SelectionListener interface
    private SelectionListener interactionListener;

    // receives permissions results via local broadcast messaging
    private BroadcastReceiver permissionReceiver;

    /**
     * True while a permission request is pending. It is saved across recreation so the request is
     * not repeated, and it is cleared when the result broadcast arrives.
     */
    protected boolean permissionsAsked;
    /**
     * Starts at 0 and is set only from saved state, where a missing key gives -1; negative values
     * skip help-overlay tagging.
     */
    private int pagerPosition;

    /**
     * Used to declare permission to request for current fragment, if any.
     * @return a non-null array of required permissions or null if none needed
     */
    protected String[] getRequiredPermissions()
    {
        return null;
    }

    /**
     * Handles the result of permissions request.
     * The default implementation notifies each denied permission. The method can be
     * overridden to provide a custom handling of the result. In any case the base
     * method should be called.
     *
     * @param permissions the array of permissions requested
     * @param grantResults the array of the results for given permissions
     */
    @CallSuper
    protected void onPermissionsResult(String[] permissions, int[] grantResults)
    {
        // grantResults[i] is the result for permissions[i]; only denied entries are reported.
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                PermissionUtil.INSTANCE.onPermissionDenied(getActivity(), permissions[i]);
            }
        }
    }

    /**
     * Returns whether or not this fragment uses a custom (chromed) background.
     * @return true if the fragment is "chromed"
     */
    protected boolean usesCustomBackground()
    {
        return false;
    }

    /**
     * Registers to application broadcast from permissions checker.
     */
    private void registerPermissionReceiver()
    {
        permissionReceiver = createPermissionReceiver();
        // The action string must match the one the permissions checker broadcasts; each call
        // replaces the receiver instance held in the field.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(permissionReceiver, new IntentFilter("LOCAL_BROADCAST_PERMISSIONS_CHECKER"));
    }

    /**
     * Creates a new permission receiver to handle permission broadcasts from application.
     * @return the new {@link BroadcastReceiver} instance
     */
    private BroadcastReceiver createPermissionReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The action check repeats the filter, so a direct call with a different intent
                // does nothing.
                if ((intent != null) && "LOCAL_BROADCAST_PERMISSIONS_CHECKER".equals(intent.getAction()))
                {
                    // Cleared before the result is handled, so an override may request permissions
                    // again.
                    permissionsAsked = false;

                    String[] permissions = intent.getStringArrayExtra("PERMISSIONS_ARRAY");
                    int[] results = intent.getIntArrayExtra("GRANT_RESULTS_ARRAY");
                    onPermissionsResult(permissions, results);
                }
            }
        };
    }

    /**
     * Asks the given runtime permissions to user, unless they have already been asked.
     * Registers the permission receiver when a request is pending.
     *
     * @param permissions the list of permissions to request
     */
    public void requestAppPermissions(String... permissions)
    {
        if (!permissionsAsked)
        {
            // permissionsAsked takes whatever requestPermissions returns; a false result leaves no
            // request pending and no receiver registered.
            permissionsAsked = PermissionUtil.INSTANCE.requestPermissions(getActivity(), 11378, permissions);
        }

        // register the receiver if a request is pending and it hasn't been set yet
        if (permissionsAsked && (permissionReceiver == null))
        {
            registerPermissionReceiver();
        }
    }

    /**
     * Returns this fragment background type
     * @return the background type
     */
    public BaseActivity.FrameType getBackgroundType()
    {
        return BaseActivity.FrameType.UNDEFINED;
    }

    /**
     * Requests the activity to start a progress view
     * (the activity must implement the {@link SelectionListener} interface)
     */
    protected void showProgress()
    {
        if (interactionListener != null)
        {
            interactionListener.onShowProgress();
        }
        else
        {
            Logger.logWarning(this, "Activity does not implement IActivityInteraction interface.");
        }
    }

    /**
     * Requests the activity to hide a progress view
     * (the activity must implement the {@link SelectionListener} interface)
     */
    protected void hideProgress()
    {
        if (interactionListener != null)
        {
            interactionListener.onHideProgress();
        }
        else
        {
            Logger.logWarning(this, "Activity does not implement IActivityInteraction interface.");
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        try
        {
            // An activity that does not implement SelectionListener leaves the listener null; the
            // progress, view-state and message helpers then only log a warning.
            interactionListener = (SelectionListener)activity;
        }
        catch (ClassCastException ex)
        {
            Logger.logExceptionInfo(this, "ClassCastException. Activity does not implement IActivityInteraction interface.", ex);
        }

        // The cast happens before super.onAttach, so the listener is set whether or not the cast
        // succeeds.
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            permissionsAsked = savedInstanceState.getBoolean("permissionsAsked", false);
            pagerPosition = savedInstanceState.getInt("pagerPos", -1);
        }
    }

    @Override
    public void onDetach()
    {
        interactionListener = null;
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (interactionListener != null)
        {
            // The background type is sent only when the custom-background preference is set and a
            // listener is present.
            if (AppPreferences.getInstance(getActivity()).getBoolean("eu.jalvirix.dailycompanion.CUSTOM_BG_FLAG_PREF", false))
            {
                interactionListener.onToggle(usesCustomBackground());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        // These keys must match the ones read in onCreate.
        out.putBoolean("permissionsAsked", permissionsAsked);
        out.putInt("pagerPos", pagerPosition);

        super.onSaveInstanceState(out);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Declared permissions are re-checked on every start. With none declared but a request
        // still pending after recreation, only the receiver is registered.
        String[] permissions = getRequiredPermissions();
        if(permissions != null)
        {
            requestAppPermissions(permissions);
        }
        else if (permissionsAsked && (permissionReceiver == null))
        {
            registerPermissionReceiver();
        }
    }

    @Override
    public void onStop()
    {
        if (permissionReceiver != null)
        {
            // While the fragment is stopped, a result broadcast does not reach this fragment.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
        super.onStop();
    }

    /**
     * Called right after onCreateView method of the fragment, giving a chance to tag the view
     * in order to manage help overlays.
     * @param view the fragment view
     * @param savedInstanceState possible bundle
     */
    @Override
    @CallSuper
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Tags the view with its pager page, so help overlays can find it, before onViewReady
        // runs.
        if (pagerPosition >= 0)
        {
            HelpOverlay.tagPageNumber(view, pagerPosition);
        }

        // Called on every view creation, after the help tagging.
        onReset();
    }

    /**
     * Forwards the selection state of a widget to the parent activity.
     * @param v the widget to select
     * @param state its enabling state
     */
    protected void setViewState(View v, boolean state)
    {
        if (interactionListener != null)
        {
            interactionListener.onViewSelected(v, state);
        }
        else
        {
            Logger.logWarning(this, "Activity does not implement IActivityInteraction interface.");
        }
    }

    /**
     * Method used to display a full text in parent activity.
     * @param msg the message to display
     */
    protected void showMessage(String msg)
    {
        if (interactionListener != null)
        {
            interactionListener.onTextChanged(msg);
        }
        else
        {
            Logger.logWarning(this, "Activity does not implement IActivityInteraction interface.");
        }
    }
}
