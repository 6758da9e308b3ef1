/*
 * Dismisses a dialog when a page-selected broadcast arrives, holding it through a soft reference
 * so this receiver does not keep it reachable under memory pressure.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;

import java.lang.ref.SoftReference;

public class PageSelectedReceiver extends BroadcastReceiver {

    private SoftReference<DialogFragment> dialogRef;

    public PageSelectedReceiver(final DialogFragment dialog, final int tabId) {
        dialogRef = new SoftReference<>(dialog);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The reference is checked on every broadcast, so nothing happens once the dialog has been
        // collected; dismissAllowingStateLoss also works after the dialog's state was saved.
        if (TabbedSectionFragment.PAGE_SELECTED_ACTION.equals(intent.getAction())
                && dialogRef.get() != null) {
            dialogRef.get().dismissAllowingStateLoss();
        }
    }
}
