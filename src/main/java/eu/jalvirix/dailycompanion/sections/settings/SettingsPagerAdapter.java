/*
 * Supplies the settings pager with three tabs, general, DSE and audio, building each tab's
 * fragment and its localized title from the same position mapping.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.storage.SectionProvider;

import com.dorvera.businessup.R;

public class SettingsPagerAdapter extends SectionProvider {
    @Override
    public Fragment createFragment(int position) {
        Fragment result = null;
        // Position 0 and any index other than 1 or 2 fall through to the general tab, so an
        // out-of-range position still yields a fragment.
        switch (position) {
            case 1:
                result = new DseSettingsFragment();
                break;
            case 2:
                result = new AudioSettingsFragment();
                break;
            case 0:
            default:
                result = new GeneralSettingsFragment();
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        // Must match the cases handled in createFragment and getTitle, which cover positions 0 to
        // 2.
        return 3;
    }

    @Override
    public String getTitle(Context context, int position) {
        String result = null;
        // Uses the same position mapping as createFragment, so each title matches the fragment
        // shown at that position.
        switch (position) {
            case 1:
                result = context.getString(R.string.settings_tab_title_dse);
                break;
            case 2:
                result = context.getString(R.string.settings_tab_title_audio);
                break;
            case 0:
            default:
                result = context.getString(R.string.settings_tab_title_general);
                break;
        }
        return result;
    }
}
