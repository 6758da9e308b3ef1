/*
 * Turns any click into a call to AppLauncher.INSTANCE.openEasyDaily(), through one shared
 * stateless instance.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.view.View;

import app.AppLauncher;

final class EdaClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        AppLauncher.INSTANCE.openEasyDaily();
    }

    public static final EdaClickListener INSTANCE;

    static {
        INSTANCE = new EdaClickListener();
    }
}
