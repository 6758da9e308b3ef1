/*
 * Shows the current band's stations in a list that the user sorts by tab: name, signal or genre.
 * Loader 0, a BandStationLoader created for the band RadioManager reports, delivers the list.
 * setStations hands it to the adapter and sorts it in place with the shared comparator. Selecting
 * a tab re-sorts in ascending order, while reselecting it flips the order. Radio update
 * broadcasts, received between onStart and onStop, either redraw rows or reload for a new band.
 * The tab and order are read from preferences when the view is built and written on pause.
 */
package eu.jalvirix.dailycompanion.sections.radio.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.AppPreferences;
import app.drive.data.RadioStation;
import com.astuetz.PagerSlidingTabStrip;
import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

import java.util.Collections;
import java.util.List;

public class StationListFragment extends PermissionFragment implements LoaderManager.LoaderCallbacks<List<RadioStation>> {

    private StationListAdapter stationAdapter;
    /**
     * Tab index: 0 name, 1 signal, 2 genre, as mapped by applySortOption.
     */
    private int selectedFilter;
    /**
     * Set true by setStations for a non-empty result and cleared on reload or when inactive; tab
     * handlers sort only while it is true.
     */
    private boolean hasStations;
    private AppPreferences preferences;
    private PagerSlidingTabStrip tabStrip;
    private ListView stationListView;
    private RadioManager repository;
    /**
     * Set at the first onResume and never cleared, so page selections before then are ignored.
     */
    private boolean resumed;
    private StationComparator sorter = new StationComparator();
    private boolean sortDescending;
    /**
     * Same list object the adapter shows, so sorting it in place reorders the rows.
     */
    private List<RadioStation> stations;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tracks visibility so onResume enables or dims the tabs to match.
     */
    private boolean active = true;
    private TextView titleView;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE".equals(intent.getAction())){
                // A missing field gives -1, which matches no case and is ignored.
                int updatedField = intent.getExtras().getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", -1);
                switch(updatedField) {
                    case 0:
                    case 19:
                        if(stationAdapter != null) {
                            // Properties 0 and 19 only redraw the existing rows, without
                            // reloading.
                            stationAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        // Property 2 reloads for the band RadioManager now reports; if a list was
                        // shown, the radio is first asked to close the old band's list.
                        if(hasStations) {
                            createPermissionReceiver();
                        }
                        updateTitle();
                        // restartLoader is needed because the loader captured the old band when it
                        // was created.
                        reloadStations(false);
                        break;
                }
            }
        }
    };

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            if(resumed == false) {
                return;
            }

            selectedFilter = position;
            if(hasStations) {
                // Selecting a different tab passes false, so the new sort always starts ascending.
                applySort(selectedFilter, false);
            }

        }
    };

    private PagerSlidingTabStrip.OnTabReselectedListener tabReselectListener = new PagerSlidingTabStrip.OnTabReselectedListener() {
        @Override
        public void onTabReselected(int position) {
            selectedFilter = position;
            if(hasStations) {
                // Reselecting the same tab passes true, flipping the current order.
                applySort(selectedFilter, true);
            }
        }
    };

    private TextView emptyTextView;

    private void createPermissionReceiver() {
        // Asks the radio to close the station list of the loader's band, so the next load opens
        // it again. Does nothing before loader 0 exists.
        BandStationLoader loader = (BandStationLoader) (Loader) getLoaderManager().getLoader(0);
        if(loader != null) {
            repository.setPresetName(loader.getBand().code, true);
        }
    }

    private int registerPermissionReceiver() {
        // Saved tab index, or 0 (name) when none is stored.
        return preferences.getInt("radio_station_selected_filter", 0);
    }

    private boolean getSavedOrder() {
        // Saved order, ascending when none is stored.
        return preferences.getBoolean("radio_station_filter_order", false);
    }

    private void updateTitle() {
        if(titleView != null) {
            // Bands other than FM, AM and DAB leave the title unchanged.
            switch(repository.getBand()) {
                case FM:
                    titleView.setText(R.string.mm_radio_station_list_title_fm);
                    break;
                case AM:
                    titleView.setText(R.string.mm_radio_station_list_title_am);
                    break;
                case DAB:
                    titleView.setText(R.string.mm_radio_station_list_title_dab);
                    break;

            }
        }
    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.COMPLETE;
    }

    @Override
    public void onVisibilityChanged(boolean stateActive) {
        if(stateActive) {
            this.active = true;
            setTabsEnabled(true);
            // Becoming visible reloads with a new loader.
            reloadStations(false);
        } else {
            this.active = false;
            setTabsEnabled(false);
            // Cleared so tab changes do not sort a list that is no longer current; the radio is
            // then asked to close the band's list.
            hasStations = false;
            hideProgress();
            createPermissionReceiver();
        }
    }

    @Override
    public void onSectionClosing() {
        createPermissionReceiver();
    }

    @Override
    public void onReset() {

    }

    @Override
    public Loader<List<RadioStation>> onCreateLoader(int id, Bundle args) {
        // The band is fixed for this loader's life, so a band change needs restartLoader.
        return new BandStationLoader(getActivity(), repository.getBand());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.station_list_layout, container, false);
        repository = RadioManager.getInstance(getActivity());
        titleView = (TextView) view.findViewById(R.id.radioStationListTitle);
        updateTitle();

        preferences = AppPreferences.getInstance(getActivity());
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        pager.setAdapter(new TabPagerAdapter(getActivity()));
        tabStrip.setViewPager(pager);

        emptyTextView = (TextView) view.findViewById(R.id.emptyListTextView);

        // Starts with no list, so no rows show until the first load finishes.
        stationAdapter = new StationListAdapter(getActivity(), null, repository.getBand(), repository.getCurrentPreset());

        stationListView = (ListView) view.findViewById(R.id.listView);
        stationListView.setAdapter(stationAdapter);
        stationListView.setOnItemClickListener((parent, v, position, id) -> {
            StationListAdapter adapter = (StationListAdapter) parent.getAdapter();
            RadioStation selectedStation = adapter.getItem(position);
            // The tapped station goes to playDabStation whatever the band.
            repository.playDabStation(selectedStation);
        });

        selectedFilter = 0;
        hasStations = false;

        // Restores the saved tab and order, overriding the defaults set just above.
        selectedFilter = registerPermissionReceiver();
        sortDescending = getSavedOrder();

        if(savedInstanceState == null) {
            // Only a fresh creation moves the pager to the saved tab.
            pager.setCurrentItem(selectedFilter);
        }

        // Listeners are attached after setCurrentItem, so restoring the tab does not trigger a
        // sort.
        tabStrip.setOnPageChangeListener(pageChangeListener);
        tabStrip.setOnTabReselectedListener(tabReselectListener);

        return view;
    }

    @Override
    public void onLoadFinished(Loader<List<RadioStation>> loader, List<RadioStation> stations) {
        setStations(stations);
    }

    @Override
    public void onLoaderReset(Loader<List<RadioStation>> loader) {
        // Drops the list and matcher so the adapter holds no rows from the discarded loader.
        stationAdapter.updateStations(null, null, null);
    }

    @Override
    public void onPause() {
        // Persists the tab and order that onCreateView reads back.
        saveSortPreferences(selectedFilter, sortDescending);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Tabs stay dimmed on resume if the fragment was made inactive.
        setTabsEnabled(active);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Paired with the unregister in onStop.
        broadcastManager.registerReceiver(updateReceiver,  new IntentFilter("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE"));
    }

    @Override
    public void onStop() {
        broadcastManager.unregisterReceiver(updateReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initLoader reuses an existing loader 0 and its last result, where restartLoader would
        // discard it.
        reloadStations(true);
    }

    private void applySort(int selectedFilter, boolean toggleOrder) {
        // Reselecting a tab toggles the order, selecting another tab resets it
        sortDescending = toggleOrder && !sortDescending;
        applySortOption(selectedFilter);
        sorter.setDescending(sortDescending);
        Collections.sort(stations, sorter);
        stationAdapter.notifyDataSetChanged();
        // Scrolls back to the top so the new first row is visible.
        stationListView.smoothScrollToPosition(0);
    }

    private void reloadStations(boolean init) {

        // Stays cleared until the new result arrives, so tab handlers do not sort in the meantime.
        hasStations = false;
        setEmptyVisible(false);
        showProgress();

        if(init) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void setEmptyVisible(boolean visible) {
        emptyTextView.setVisibility(visible? View.VISIBLE : View.GONE);
        stationListView.setVisibility(visible? View.GONE : View.VISIBLE);
    }

    private void setStations(List<RadioStation> stations) {

        this.stations = stations;
        stationAdapter.updateStations(repository.getBand(), stations, repository.getCurrentPreset());
        hideProgress();
        // A null or empty result shows the empty text instead of the list.
        hasStations = stations != null && stations.size() != 0;

        if(hasStations) {
            setEmptyVisible(false);
            // The current sort key and direction are applied to every new result, including the
            // ones restored from preferences.
            applySortOption(selectedFilter);
            sorter.setDescending(sortDescending);
            // Sorts in place the list the adapter now shares.
            Collections.sort(stations, sorter);
        } else {
            setEmptyVisible(true);
        }
    }

    private void saveSortPreferences(int selectedFilter,  boolean descending) {
        preferences.putInt("radio_station_selected_filter", selectedFilter);
        preferences.putBoolean("radio_station_filter_order", descending);
    }

    private void setTabsEnabled(boolean enabled) {
        if(enabled) {
            tabStrip.setEnabled(true);
            // Disabling detaches these listeners so tab taps while inactive cannot re-sort;
            // enabling reattaches them.
            tabStrip.setOnPageChangeListener(pageChangeListener);
            tabStrip.setOnTabReselectedListener(tabReselectListener);
            stationListView.setEnabled(true);
            stationListView.setAlpha(1.0f);
            emptyTextView.setAlpha(1.0f);

        } else {
            tabStrip.setEnabled(false);
            tabStrip.setOnPageChangeListener(null);
            tabStrip.setOnTabReselectedListener(null);
            stationListView.setEnabled(false);
            // Half alpha dims the list and the empty text while inactive.
            stationListView.setAlpha(0.5f);
            emptyTextView.setAlpha(0.5f);
        }
    }

    private void applySortOption(int selectedFilter){
        // Indices follow the tab titles in TabPagerAdapter: 1 signal, 2 genre, any other name.
        switch(selectedFilter) {
            case 1:
                sorter.setSortKey(StationComparator.SortKey.SIGNAL_STRENGTH);
                break;
            case 2:
                sorter.setSortKey(StationComparator.SortKey.GENRE);
                break;
            default:
                sorter.setSortKey(StationComparator.SortKey.NAME);
                break;
        }
    }

    /**
     * Supplies three tab titles over empty Space pages; the pager only drives the tab strip, and
     * the station list lives outside it.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private Context context;

        public TabPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;

            switch(position) {
                case 1:
                    title = context.getString(R.string.multimedia_radio_signal_label);
                    break;
                case 2:
                    title = context.getString(R.string.multimedia_radio_genre_label);
                    break;
                default:
                    title = context.getString(R.string.multimedia_radio_station_label);
                    break;
            }
            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = new Space(container.getContext());
            container.addView(view);
            return view;
        }
    }
}
