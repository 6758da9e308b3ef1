/*
 * A base dialog for settings pages. Its arguments carry the index of the settings page that opened
 * it, and pageArguments builds those arguments. From attach to detach it listens on the activity's
 * LocalBroadcastManager for the tabbed section's page-selected action, using a
 * PageSelectedReceiver given that index. The arguments must be set before the fragment is
 * attached, because onAttach reads them.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.generic.BaseDialogFragment;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import common.check.ColorArrayCheck;

public class BaseSettingsDialog extends BaseDialogFragment
{
    private LocalBroadcastManager broadcaster;
    private PageSelectedReceiver pageReceiver;

    /**
     * Subclasses start from this bundle and add their own keys. onAttach reads the position back,
     * and a missing key gives -1.
     */
    public static Bundle pageArguments(int position)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("page_position", position);

        return bundle;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Bundle args = getArguments();
        pageReceiver = new PageSelectedReceiver(this, args.getInt("page_position", -1));
        broadcaster = LocalBroadcastManager.getInstance(activity);
        broadcaster.registerReceiver(pageReceiver, new IntentFilter(TabbedSectionFragment.PAGE_SELECTED_ACTION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ColorArrayCheck.checkNotNull("Arguments can not be null for SettingsDialog fragment, get arguments " +
                "through getSettingsFragmentArguments(int)", getArguments());
    }

    @Override
    public void onDetach()
    {
        // broadcaster is assigned only in onAttach, so this check skips unregistering when that
        // registration never happened.
        if(broadcaster != null)
        {
            broadcaster.unregisterReceiver(pageReceiver);
        }
        super.onDetach();
    }
}
