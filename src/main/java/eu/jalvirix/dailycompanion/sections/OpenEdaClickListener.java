/*
 * Stateless click listener shared through INSTANCE. Every click calls
 * AppLauncher.INSTANCE.openEasyDaily and ignores the clicked view.
 */
package eu.jalvirix.dailycompanion.sections;

import android.view.View;

import app.AppLauncher;

final class OpenEdaClickListener implements View.OnClickListener {
    public static final OpenEdaClickListener INSTANCE = new OpenEdaClickListener();

    @Override
    public final void onClick(View it) {
        AppLauncher.INSTANCE.openEasyDaily();
    }
}
