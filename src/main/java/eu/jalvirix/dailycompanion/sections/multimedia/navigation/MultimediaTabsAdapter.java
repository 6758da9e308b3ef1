/*
 * Creates the multimedia tab pages, each a MultimediaListFragment for one media category.
 * createFragment maps a page index to a category and a default filter key, and getTitle maps the
 * same index to its title. The rbt_media flag is copied from the provider's bundle, and the static
 * rbtMode flag chooses between 5 and 6 pages.
 */
package eu.jalvirix.dailycompanion.sections.multimedia.navigation;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.AppConstants;
import app.storage.SectionProvider;

import com.dorvera.businessup.R;

/**
 * Section provider for the multimedia tabs: every page is a MultimediaListFragment showing one media category.
 */
public class MultimediaTabsAdapter extends SectionProvider {

    // when set, the adapter exposes 6 pages instead of 5
    public static boolean rbtMode = false;

    @Override
    public Fragment createFragment(int page) {

        // Arguments read by MultimediaListFragment.onCreate: type, pageId, the default filter key
        // and the mode flag.
        Bundle args = new Bundle();

        // Read without a null check, so the provider must have its bundle set before pages are
        // created.
        Bundle sourceArgs = getBundle();

        // each page maps to a media category and its default filter id
        AppConstants.MediaCategory mediaType;
        String filterKey;
        // Any page outside 1 to 5 falls back to the ARTIST setup of page 0.
        switch (page) {
            case 1: mediaType = AppConstants.MediaCategory.GENRE; filterKey = "Media|4"; break;
            case 2: mediaType = AppConstants.MediaCategory.ALBUM; filterKey = "Media|5"; break;
            case 3: mediaType = AppConstants.MediaCategory.PLAYLIST; filterKey = "Media|3"; break;
            case 4: mediaType = AppConstants.MediaCategory.ALL; filterKey = "Media|0"; break;
            case 5: mediaType = AppConstants.MediaCategory.FOLDER; filterKey = "Media|2"; break;
            case 0: default:
                mediaType = AppConstants.MediaCategory.ARTIST; filterKey = "Media|1";
                break;
        }

        args.putSerializable("type", mediaType);
        // The page index becomes the fragment's pageId, which it compares with the selected page
        // and page-selected broadcasts.
        args.putInt("pageId", page);
        args.putString("RBT_USB_FILTER_ID", filterKey);
        args.putBoolean("rbt_media", sourceArgs.getBoolean("rbt_media", false));

        Fragment fragment = new MultimediaListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // With 5 pages, indices 0 to 4 are used, so the FOLDER page (index 5) appears only when
        // rbtMode is set.
        return rbtMode ? 6 : 5;
    }

    @Override
    public String getTitle(Context context, int page) {
        switch (page) {
            case 0: return context.getString(R.string.multimedia_title_artist);
            case 1: return context.getString(R.string.multimedia_radio_genre_label);
            case 2: return context.getString(R.string.multimedia_title_album);
            case 3: return context.getString(R.string.multimedia_title_playlist);
            case 4: return context.getString(R.string.multimedia_title_songs);
            case 5: return context.getString(R.string.multimedia_title_folder);
            // Pages without a case get an empty title.
            default: return "";
        }
    }
}
