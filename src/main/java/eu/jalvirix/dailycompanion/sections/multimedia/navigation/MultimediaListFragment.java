/*
 * Shows one media-category page as a list the user can drill into folder by folder, then play
 * single tracks or a whole level. The level on screen is kept in currentFilter and its parents in
 * filterStack, whose first entry is the page's default filter. Folder clicks push onto the stack,
 * the back row pops it, and each change calls loadList, which starts loader 0 (MusicListLoader,
 * standard mode) or loader 1 (StationQueryLoader, rbt mode). Results arrive in onLoadFinished,
 * which adds the synthetic back (-1) and play-all (-2) rows before handing the list to
 * ItemAdapter. In rbt mode, local broadcasts about the drive's plug state and page selection
 * enable, disable, clear or reload the list, and scrolling past the loaded rows asks loader 1 for
 * the next chunk.
 */
package eu.jalvirix.dailycompanion.sections.multimedia.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.AppConstants;
import app.storage.BroadcastSender;
import app.storage.Pair2;
import app.storage.TypefaceCache;
import app.music.query.MediaPlayerImpl;
import app.music.query.MusicListLoader;
import app.music.query.MusicPicker;
import model.Message2;
import model.SelectableItem;
import app.log.AppPreferences;
import app.log.Logger;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * List fragment for a multimedia page. It works in two modes:
 * - standard mode: browses the media library and plays the selected items
 * - rbt mode: browses the content of the USB drive with a paged loader, depending on its connection status
 */
public class MultimediaListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<SelectableItem>>, AdapterView.OnItemClickListener {

    /**
     * Tag passed to the Logger calls of this class.
     */
    private final String tag = MultimediaListFragment.class.getSimpleName();

    /**
     * Guards registerReceivers so the page/section receiver is added once per start; onStop clears
     * it so the next onStart registers again.
     */
    private boolean receiverRegistered;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created only in rbt mode by registerReceivers; stays null in standard mode, which onStop
     * checks before unregistering.
     */
    private BroadcastReceiver dynamicReceiver;

    /**
     * Page index from the arguments, -1 if absent. It is compared with the selected page and with
     * page-selected broadcasts, and sent with the tab title broadcasts.
     */
    private int pageId;
    /**
     * Decides whether a connection or page change reloads content or tears down the media list. It
     * starts equal to isSpecialPage and is recomputed on every page-selected broadcast.
     */
    private boolean autoRefresh;

    /**
     * True if this page was the selected one when the fragment was created
     */
    private boolean isSpecialPage;

    /**
     * Basic data loading type
     */
    private AppConstants.MediaCategory mediaType;

    /**
     * Switcher for the standard (multimedia) page VS the USB drive logic
     */
    private boolean rbtMedia;
    /**
     * Flag indicating the (last known) connection status of the USB drive
     */
    private boolean connected;

    /**
     * Parent filters of the current folder navigation
     */
    private LinkedList<Pair2<String, String>> filterStack;

    /**
     * Filter currently displayed
     */
    private Pair2<String, String> currentFilter;

    private ItemAdapter adapter;
    private ListView listView;
    /**
     * Highest first-visible row seen while scrolling. Only scrolling past it can request another
     * chunk; reloadList resets it to 0.
     */
    private int lastVisibleIndex = 0;
    private MusicPicker library;
    private RadioManager mediaManager;
    private View progressBar;
    private View emptyView;
    /**
     * True while the shown level is below the top. loadList sets it, and it makes onLoadFinished
     * prepend the back row.
     */
    private boolean showReturnTopLevel;

    /**
     * Multiply tint applied to the disabled variant of the track icon in ItemAdapter.
     */
    private static final int grayColor = Color.parseColor("#9e9e9e");
    /**
     * Used by movePlayAllToTop to find the rbt-mode row that acts as the play-all entry; the whole
     * hint must match.
     */
    private static final Pattern playAllPattern = Pattern.compile("[[\\w]|[|]|[,]]*,0\\z");

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created with the bundle
        // built by MultimediaTabsAdapter.createFragment.
        Bundle args = getArguments();

        pageId = args.getInt("pageId", -1);
        mediaType = (AppConstants.MediaCategory) args.getSerializable("type");
        rbtMedia = args.getBoolean("rbt_media", false);

        mediaManager = RadioManager.getInstance(DailyApplication.getInstance());
        localBroadcastManager = LocalBroadcastManager.getInstance(DailyApplication.getInstance());

        // Restores the back-row flag, the parent stack and the current level, all written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showReturnTopLevel = savedInstanceState.getBoolean("showReturnTopLevel", false);

            // restoring the navigation stack may fail
            try {
                // If this fails, filterStack stays null and is rebuilt below with only the default
                // entry, so the user lands back at the top of the stack.
                filterStack = (LinkedList) savedInstanceState.getSerializable("filterList");
            } catch (Exception ex) {
                Logger.logVerbose(tag, ex.getMessage());
            }

            // The name is read only when an id was saved; onSaveInstanceState writes the two
            // together.
            String CF = savedInstanceState.getString("currentId", null);
            if (CF != null) {
                String NM = savedInstanceState.getString("currentName");
                currentFilter = new Pair2<>(CF, NM);
            }
        }

        // Compared once, at creation, with the page selected at that moment. In rbt mode this
        // decides whether the content loads at once or the empty view is shown.
        isSpecialPage = (TabbedSectionFragment.currentPage == pageId);
        autoRefresh = isSpecialPage;

        // Index 0 always holds the default entry (key from the arguments, null name). Pops happen
        // only while size > 1, so it is never removed, and size 1 means there are no parents.
        if (filterStack == null) {
            // the first entry is the default filter of this page
            filterStack = new LinkedList<>();
            String defFilterKey = args.getString("RBT_USB_FILTER_ID");
            filterStack.add(new Pair2<>(defFilterKey, null));
        }
    }

    @NonNull
    @Override
    public Loader<List<SelectableItem>> onCreateLoader(int id, Bundle args) {
        // The bundle comes from loadList, which puts the type and, when set, filterId. loadList
        // never puts loadAll, so it falls back to false.
        AppConstants.MediaCategory medType = (AppConstants.MediaCategory) args.getSerializable("type");

        // In rbt mode loadList always puts a filterId: either the requested one or the default
        // from filterStack index 0.
        return (id == 0) // loader 0 is used in standard mode, loader 1 in rbt mode
                ? new MusicListLoader(getActivity(),
                    BroadcastSender.toCategory(medType),
                    args.getString("filterId", null),
                    args.getBoolean("loadAll", false))
                : new StationQueryLoader(DailyApplication.getInstance(), args.getString("filterId"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Player used by playItem to start the collected track list.
        library = MediaPlayerImpl.getInstance(getActivity());
        // Connection state at view creation. It sets the adapter's initial enabled state and lets
        // loadList decide whether it may load.
        connected = mediaManager.isUsbPlugged();

        View RV = inflater.inflate(R.layout.media_navigation_list, container, false);
        listView = RV.findViewById(R.id.listView);
        progressBar = RV.findViewById(R.id.progBar);

        // in rbt mode the list is enabled only while the drive is connected
        adapter = new ItemAdapter(getActivity(), null, rbtMedia ? connected : true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (rbtMedia) {
            listView.setScrollbarFadingEnabled(false);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int visibleElement, int visibleItemCount, int totalItemCount) {
                    // Reacts only when the first visible row moves beyond the furthest one seen.
                    // Repeated callbacks at the same position or scrolling back up request
                    // nothing.
                    if (visibleElement > lastVisibleIndex) {
                        Logger.logSilent("USBLIST", "visible element: " + visibleElement + " visible item count: " + visibleItemCount + " total item count: " + totalItemCount);
                        lastVisibleIndex = visibleElement;
                        // The raw cast lets the generically typed loader be treated as
                        // StationQueryLoader; loader 1 exists only in rbt mode.
                        StationQueryLoader loader = (StationQueryLoader) (Loader) getLoaderManager().getLoader(1); // loader 1 is the rbt mode loader
                        if (loader != null) {
                            // load the next chunk when the end of the loaded items is reached
                            if (visibleElement + visibleItemCount >= loader.getOffset())
                                loader.loadMore();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        }

        // Kept hidden until a load result or a status change decides what to show.
        emptyView = RV.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        // in rbt mode only the page selected at creation loads its content right away
        if (rbtMedia && !isSpecialPage) {
            setProgressVisible(false);
            showEmptyView();
        } else {
            // initLoader reuses an existing loader and its data, for instance after recreation.
            // The restored current level's id is passed so the same level comes back.
            loadList(true, currentFilter != null ? currentFilter.first : null);
        }

        return RV;
    }

    /**
     * Goes one level up on the return item, otherwise navigates into the folder or plays the item
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int p, long id) {
        // Every row view carries an ItemViewHolder set by getView, and its item is refreshed on
        // each bind.
        ItemViewHolder holder = (ItemViewHolder) v.getTag();
        SelectableItem item = holder.item;

        if (item != null) {
            // Position -1 marks the synthetic back row added in onLoadFinished.
            if (item.position == -1) {
                currentFilter = null;
                String filterId = null;
                // Example: with stack [default, A] and current level B, back makes A current,
                // leaves [default] and loads A. A second back sets currentFilter to null and loads
                // the top level.
                if (filterStack.size() > 1) { // size 1 is for the default entry
                    currentFilter = filterStack.pollLast();
                    filterId = currentFilter.first;
                }

                // request parent fragment to pop the header
                sendPopTabTitle(getActivity(), pageId);

                // display the list
                loadList(false, filterId);
            } else {
                // Standard mode collects and plays tracks itself; rbt mode hands tracks to
                // RadioManager.
                if (!rbtMedia) {
                    handleItemClick(item, p);
                } else {
                    handleRbtItemClick(item);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The LinkedList is serializable and stored whole. The current level is split into two
        // strings and rebuilt in onCreate.
        outState.putBoolean("showReturnTopLevel", showReturnTopLevel);
        if (filterStack != null) {
            outState.putSerializable("filterList", filterStack);
        }
        if (currentFilter != null) {
            outState.putString("currentId", currentFilter.first);
            outState.putString("currentName", currentFilter.second);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<SelectableItem>> loader, List<SelectableItem> data) {
        // The progress bar is hidden on every result, even an empty one.
        setProgressVisible(false);

        // in rbt mode the content is shown only while the drive is connected
        boolean showPlayAll = !rbtMedia || connected;

        if (showPlayAll && data != null && data.size() > 0) {
            // The list is changed in place, so a list the loader delivers again can already start
            // with a back row. It is dropped here because one is added again below when needed.
            if (data.get(0).position == -1) {
                data.remove(0);
            }
            emptyView.setVisibility(View.INVISIBLE);

            // In rbt mode the play-all row comes from the loader and is only moved to the top.
            if (rbtMedia) {
                movePlayAllToTop(data);
            } else {
                // In standard mode only loader 0 runs, so the loader is a MusicListLoader.
                translateUnknownTitles((MusicListLoader) loader, data);

                // add the "Play All" item
                if (data.size() > 0 && data.get(0).position != -2) {
                    SelectableItem<Object> playAllItem = new SelectableItem<>();
                    playAllItem.position = -2;
                    playAllItem.key = getString(R.string.multimedia_list_play_all);
                    playAllItem.label = playAllItem.key;
                    data.add(0, playAllItem);
                }
            }
        }
        else {
            // Shown for null or empty data, or for any result while an rbt drive is disconnected.
            emptyView.setVisibility(View.VISIBLE);
        }

        // The back row is added even to an empty result, so the user can leave an empty folder. A
        // list is created when the loader returned null.
        if (showReturnTopLevel) {
            if (data == null) {
                data = new ArrayList<>(1);
            }
            // add "return to higher level" item
            SelectableItem<Object> returnItem = new SelectableItem<>();
            returnItem.position = -1;
            returnItem.key = "< " + getString(R.string.label_back);
            returnItem.label = returnItem.key;

            data.add(0, returnItem);
        }

        // With a disconnected rbt drive the adapter gets null, so getCount is 0 and even the back
        // row is hidden.
        adapter.setItems(showPlayAll ? data : null);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<SelectableItem>> loader) {
        // Nothing is cleared here; the adapter keeps its last list until the next setItems call.
        Logger.logSilent("USBLIST", "onLoaderReset");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in both modes. Its handlers change the list only in rbt mode, though the
        // connected field is updated in either mode.
        IntentFilter iF = new IntentFilter("BC_ON_BTR_CONNECTION_STATUS_CHANGE");
        iF.addAction("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE");
        localBroadcastManager.registerReceiver(stateReceiver, iF);

        // Adds the page-selected/section-closing receiver in rbt mode only.
        registerReceivers();
    }

    @Override
    public void onStop() {
        if (dynamicReceiver != null) {
            localBroadcastManager.unregisterReceiver(dynamicReceiver);
        }

        localBroadcastManager.unregisterReceiver(stateReceiver);
        // Reset so the next onStart registers the dynamic receiver again.
        receiverRegistered = false;
        super.onStop();
    }

    /**
     * View holder of a list row
     */
    private static class ItemViewHolder {
        /**
         * Row views found once when the row is inflated and reused on recycling.
         */
        TextView title;
        ImageView icon;

        /**
         * Set on every bind, so a click reads the item actually shown in the row, even for a
         * recycled view.
         */
        SelectableItem item;
    }

    /**
     * Keeps its own list instead of ArrayAdapter's storage: the super call receives no list, and
     * getCount, getItem and getView read items. A null list counts as empty.
     */
    @SuppressWarnings("WeakerAccess")
    private static class ItemAdapter extends ArrayAdapter<SelectableItem> {

        private List<SelectableItem> items;

        /**
         * When false, content row titles are disabled and track icons use the grey variant; the
         * back row keeps its plain look.
         */
        private boolean enabledState;

        private Drawable folderIcon;
        private Drawable trackIcon, trackIconTinted;

        /*package*/ ItemAdapter(Context context, List<SelectableItem> items, boolean initialState) {

            super(context, 0);

            folderIcon = ContextCompat.getDrawable(context, R.drawable.ic_mm_folder);
            // Bounds are fixed here; getView uses setImageDrawable and does not rely on them.
            folderIcon.setBounds(0,0,20,20);

            trackIcon = ContextCompat.getDrawable(context, R.drawable.ic_mm_track);
            trackIcon.setBounds(0,0,20,20);

            // grey variant of the track icon, used while the list is disabled
            if (trackIcon.getConstantState() != null) {
                // mutate gives the copy its own state, so the colour filter does not tint the
                // shared track icon.
                trackIconTinted = trackIcon.getConstantState().newDrawable().mutate();
                trackIconTinted.setColorFilter(new PorterDuffColorFilter(MultimediaListFragment.grayColor, PorterDuff.Mode.MULTIPLY));
            } else {
                // Without a constant state there is no copy, and disabled tracks keep the normal
                // icon.
                trackIconTinted = trackIcon;
            }

            this.items = items;
            enabledState = initialState;
        }

        void setEnabledState(boolean newState) {
            enabledState = newState;
            // Redraws the visible rows so titles and icons follow the new state.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @NonNull
        @Override
        public View getView(int position, View v, @NonNull ViewGroup parent) {

            ItemViewHolder holder;
            // getView reads items directly, so it relies on getCount being 0 while the list is
            // null.
            SelectableItem item = items.get(position);

            View RV;

            // Inflates a row and stores its holder only when there is no view to recycle.
            if (v == null) {
                holder = new ItemViewHolder();
                RV = LayoutInflater.from(getContext()).inflate(R.layout.media_navigation_item, parent, false);
                holder.title = RV.findViewById(R.id.text);
                holder.icon = RV.findViewById(R.id.icon);
                RV.setTag(holder);
            } else {
                holder = (ItemViewHolder)v.getTag();
                RV = v;
            }

            holder.item = item;

            holder.title.setText(item.label);
            // Both branches set the typeface because recycled views would otherwise keep the
            // italic style of a previous back row.
            if (item.position == -1) {
                holder.title.setTypeface(TypefaceCache.getTypefaceByStyle(Typeface.ITALIC), Typeface.ITALIC);
                holder.icon.setImageDrawable(null);
            } else {
                holder.title.setTypeface(TypefaceCache.getTypefaceByStyle(Typeface.NORMAL), Typeface.NORMAL);
                holder.title.setEnabled(enabledState);
                // "play all" item
                if (item.position == -2) {
                    holder.icon.setImageDrawable(null);
                } else {
                    // track or folder
                    if (item.selected) {
                        holder.icon.setImageDrawable(enabledState ? trackIcon : trackIconTinted);
                    } else {
                        holder.icon.setImageDrawable(folderIcon);
                    }
                }
            }
            return RV;
        }

        @Override
        public SelectableItem getItem(int position) {
            // Returns null when no list is set, instead of ArrayAdapter's own storage.
            return items != null ? items.get(position) : null;
        }

        public List<SelectableItem> getItems() {
            return items;
        }

        /**
         * Keeps a reference to the caller's list, so later changes to that list appear after the
         * next notify.
         */
        protected void setItems(List<SelectableItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    //<editor-fold desc="Connection based operations">
    private void registerReceivers() { // only used in rbt mode
        // The state is read from RadioManager, since the broadcasts that update connected may not
        // have arrived yet.
        if (rbtMedia) {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter iF = new IntentFilter(TabbedSectionFragment.PAGE_SELECTED_ACTION);
                iF.addAction(TabbedSectionFragment.SECTION_CLOSING_ACTION);
                localBroadcastManager.registerReceiver(dynamicReceiver = createDynamicReceiver(), iF);
                setListEnabled(rbtMedia ? mediaManager.isUsbPlugged() : true);
            }
        }
    }

    /**
     * Clears the rows and the scroll progress, so chunk loading starts again from the top, then
     * restarts the loader for the current level.
     */
    private void reloadList() {
        adapter.setItems(null);
        lastVisibleIndex = 0;

        loadList(false, getCurrentFilterId());
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        adapter.setItems(null);
    }

    /**
     * When no level is set but parents remain, the last parent is taken off the stack and becomes
     * the current level.
     */
    private String getCurrentFilterId() {
        String filterId;
        if (currentFilter != null) {
            filterId = currentFilter.first;
        } else {
            filterId = null;
            if (filterStack.size() > 1) {
                currentFilter = filterStack.pollLast();
                filterId = currentFilter.first;
            }
        }
        return filterId;
    }

    private BroadcastReceiver createDynamicReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {

                    if (TabbedSectionFragment.PAGE_SELECTED_ACTION.equals(intent.getAction())) {

                        // A missing extra gives -1, which does not match any page index from the
                        // tabs adapter.
                        int page = intent.getIntExtra(TabbedSectionFragment.PAGE_POS_EXTRA, -1);
                        // auto refresh only while this page is the selected one
                        autoRefresh = pageId == page;
                        // The selected page reloads if the drive is connected; every other page
                        // shows the empty view.
                        refreshOnStatusChange();

                     } else if (TabbedSectionFragment.SECTION_CLOSING_ACTION.equals(intent.getAction())) {

                        // Cancels a pending delayed refresh first, so it cannot reload after the
                        // section has closed.
                        emptyView.removeCallbacks(delayedRefresh);
                        onDisconnected();

                    }
                }
            }
        };
    }

    private void onDisconnected() {

        // The loader manager is touched only while the fragment is attached; cancelLoad stops a
        // running loader 1.
        if (!isDetached()) {
            Loader loader = getLoaderManager().getLoader(1);
            if (loader != null) {
                loader.cancelLoad();
            }
        }

        // Only the page that refreshes automatically tells RadioManager to destroy the media list.
        if (autoRefresh) {
            mediaManager.destroyMediaList();
        }
    }

    private void refreshOnStatusChange() { // only used in rbt mode
        connected = mediaManager.isUsbPlugged();
        // The list is enabled even when disconnected; it is then emptied by showEmptyView.
        setListEnabled(true);

        if (connected && autoRefresh) {
            reloadList();
        } else {
            showEmptyView();
        }
    }

    private void setListEnabled(boolean enabled) {
        // Both parts are needed: the ListView blocks clicks, and the adapter changes how the rows
        // look.
        listView.setEnabled(enabled);
        adapter.setEnabledState(enabled);
    }

    /**
     * One shared instance, so removeCallbacks on emptyView can cancel a pending run.
     */
    private final Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            if (!isDetached()) {
                refreshOnStatusChange();
            }
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) switch (action) {
                    case "BC_ON_BTR_CONNECTION_STATUS_CHANGE":
                        // This local shares the field's name. In the other case the field is
                        // reached through MultimediaListFragment.this, because the local is in
                        // scope across the whole switch block.
                        boolean connected = intent.getBooleanExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", false);
                        onConnectionStatusChanged(connected);
                        break;
                    case "MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE":
                        Bundle bundle = intent.getExtras();
                        // getExtras is used without a null check, so this broadcast must carry
                        // extras.
                        int property = bundle.getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", -1);
                        // the plug state is read again on property 7 updates
                        if (property == 7) {
                            MultimediaListFragment.this.connected = mediaManager.isUsbPlugged();
                            if (rbtMedia) {
                                if (MultimediaListFragment.this.connected) {
                                    if (autoRefresh) {
                                        // refresh with a delay of 3 seconds
                                        emptyView.postDelayed(delayedRefresh, 3000);
                                    }
                                } else {
                                    emptyView.removeCallbacks(delayedRefresh);
                                    // Disconnecting cancels a pending refresh and greys out the
                                    // list right away, without clearing its rows.
                                    setListEnabled(false);
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

    private void onConnectionStatusChanged(boolean isConnected) {

        if (rbtMedia) {
            if (isConnected) {
                // No load starts here. It shows progress and clears the rows; content comes back
                // through refreshOnStatusChange or loadList.
                setProgressVisible(true);
                adapter.setItems(null);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.removeCallbacks(delayedRefresh);
                setListEnabled(false);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Activity-model managed operations">
    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Plays the list if "play all" or a track was selected, navigates into the folder otherwise
     * @param currentItem The SelectableItem that describes the clicked item
     * @param index Position of clicked item
     */
    private void handleItemClick(SelectableItem currentItem, int index) {
        // Play-all and track rows both pass the row index; playItem tells them apart by the item's
        // position.
        if (currentItem.position == -2) {
            playItem(index, currentFilter);
        } else if (currentItem.selected) {
            // Click happens on a track
            playItem(index, currentFilter);
        } else {
            // folder navigation
            if (currentFilter != null) {
                // At the top level currentFilter is null and is not pushed, because the default
                // entry already stands for that level.
                filterStack.add(currentFilter);
            }
            // The hint is the child level's filter id and the key its display name, which is also
            // sent as the tab title.
            currentFilter = new Pair2<>(currentItem.hint, currentItem.key);

            // requesting parent to update its header to give hint about current position
            sendUpdateTabTitle(getActivity(), pageId, currentItem.key);

            // display current level list
            loadList(false, currentItem.hint);
        }
    }

    private void handleRbtItemClick(SelectableItem currentItem) {
        if (currentItem.selected) {
            // Click happens on a track in rbt mode
            mediaManager.playUsbItem(currentItem);
        } else {
            // folder navigation
            if (currentFilter != null) {
                filterStack.add(currentFilter);
            }
            // In this mode the stored name is the label, while the tab title still uses the key.
            currentFilter = new Pair2<>(currentItem.hint, currentItem.label);
            // requesting parent to update its header to give hint about current position
            sendUpdateTabTitle(getActivity(), pageId, currentItem.key);
            // display current level list
            loadList(false, currentItem.hint);
        }
    }

    /**
     * Starts the loader for the given filter, the results come back to the loader callback interface
     * @param doCreate	Flag on whether restartLoader or initLoader should be called
     * @param filterId 	The filter id to load, null to show the top level
     */
    private void loadList(boolean doCreate, String filterId) {

        // Without a media type nothing loads, and the progress and empty views are left as they
        // are.
        if (mediaType != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("type", mediaType);

            if (filterId != null) {
                showReturnTopLevel = true; // a.k.a. "not at top level"
                bundle.putString("filterId", filterId);
            } else {
                showReturnTopLevel = false;
                if (rbtMedia) {
                    // The rbt loader needs a filter even at the top level, so the default entry at
                    // stack index 0 is used.
                    bundle.putString("filterId", filterStack.get(0).first);
                }
            }

            // With an rbt drive disconnected, the empty view is shown instead of starting a load.
            boolean canUpdate = !rbtMedia || connected;
            if (canUpdate) {
                setProgressVisible(true);
                emptyView.setVisibility(View.INVISIBLE);
                if (doCreate) {
                    // The loader id follows the mode (1 for rbt, 0 for standard), matching
                    // onCreateLoader and the scroll listener.
                    getLoaderManager().initLoader(rbtMedia ? 1 : 0, bundle, this);
                } else {
                    getLoaderManager().restartLoader(rbtMedia ? 1 : 0, bundle, this);
                }
            } else {
                setProgressVisible(false);
                showEmptyView();
            }
        }
    }

    /**
     * Pushes a title for this page on entering a folder; sendPopTabTitle removes one on going
     * back, so the two stay paired.
     */
    private static void sendUpdateTabTitle(Context context, int pageId, String tabTitle) {
        Bundle bundle = new Bundle();
        bundle.putInt("eu.jalvirix.dailycompanion.PAGE_ID_TITLE_FIELD", pageId);
        bundle.putString("eu.jalvirix.dailycompanion.NEW_TITLE_FIELD", tabTitle);
        BroadcastSender.send(context, "eu.jalvirix.dailycompanion.ACTION_UPDATE_TAB_TITLE_FILTER", bundle);
    }

    private static void sendPopTabTitle(Context context, int pageId) {
        Bundle bundle = new Bundle();
        bundle.putInt("eu.jalvirix.dailycompanion.PAGE_ID_TITLE_FIELD", pageId);
        BroadcastSender.send(context, "eu.jalvirix.dailycompanion.ACTION_POP_TAB_TITLE_FILTER", bundle);
    }

    /**
     * Collects the playable items of a list: tracks are taken as they are, the tracks of each folder
     * are queried one level down. "Play all" and return items are skipped.
     * @param list The items of the current list
     * @return The playable items
     */
    private static List<Message2> collectPlayableItems(Context context, List<SelectableItem> list, MusicListLoader.Category category) {
        // Order follows the list. Each folder row triggers one queryByCategory call, and only
        // the direct tracks of that folder are taken.
        List<Message2> appList = new ArrayList<>(list.size());

        for (SelectableItem item : list) {
            if (item.position == -2 || item.position == -1) {
                continue;
            }
            if (item.selected) {
                // Track rows are expected to carry a Message2 in data.
                appList.add((Message2)item.data);
            } else {
                // The folder's hint is the filter for the query.
                for (SelectableItem si : MusicListLoader.queryByCategory(context, category, item.hint)) {
                    if (si.selected)
                        appList.add((Message2)si.data);
                }
            }

        }

        return appList;
    }

    /**
     * Play item from current filter from given index
     * @param index Index of the item to be played
     * @param currentFilter The parent filter of the played track
     */
    private void playItem(int index, Pair2<String, String> currentFilter) {
        // Switches the audio source to media before starting playback, if needed.
        if (mediaManager.getAudioSource() != RadioManager.SourceType.MEDIA) {
            mediaManager.requestMediaSource();
        }

        // The clicked entry is taken before collecting, because it decides the start index below.
        SelectableItem playedItemEntry = adapter.getItem(index);
        List<Message2> itemList = collectPlayableItems(getActivity(), adapter.getItems(), BroadcastSender.toCategory(mediaType));

        // When nothing playable was found, nothing is played and no browsing path is saved.
        if (itemList.size() > 0) {
            // save the browsing path
            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            // Stores the media type ordinal, plus the current level's filter id or no filter at
            // the top level.
            prefs.putInt(AppConstants.browsingLoadTypeKey, mediaType.ordinal());
            if (currentFilter != null)
                prefs.putString(AppConstants.browsingFilterIdKey, currentFilter.first);
            else
                prefs.remove(AppConstants.browsingFilterIdKey);

            // "play all" starts from the first track
            index = playedItemEntry.position == -2 ? 0 : itemList.indexOf(playedItemEntry.data);

            library.showTracks(itemList, index, true);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Auxiliary function">
    private void translateUnknownTitles(MusicListLoader loader, List<SelectableItem> items) {
        if (items != null && items.size() > 0) {
            // Only the first row is checked. Categories other than ARTISTS and ALBUMS keep their
            // label.
            SelectableItem checkItem = items.get(0);
            if (checkItem.label.contains("<unknown")) {
                switch (loader.getCategory()) {
                    case ARTISTS: checkItem.label = getString(R.string.multimedia_unknown_artist); break;
                    case ALBUMS: checkItem.label = getString(R.string.multimedia_unknown_album); break;
                }
            }
        }
    }

    private void movePlayAllToTop(List<SelectableItem> SIlist) {
        SelectableItem playAllItem = null;
        Iterator<SelectableItem> iterator = SIlist.iterator();
        while (iterator.hasNext()) {
            SelectableItem item = iterator.next();
            // The first matching row gets the localized play-all label. The loop stops right after
            // the removal, so the iterator is not used again on the changed list.
            if (playAllPattern.matcher(item.hint).matches()) {
                playAllItem = item;
                playAllItem.key = getString(R.string.multimedia_list_play_all);
                playAllItem.label = playAllItem.key;

                SIlist.remove(playAllItem);
                break;
            }
        }

        // With no match the list order is unchanged.
        if (playAllItem != null) {
            SIlist.add(0,playAllItem);
        }
    }
    //</editor-fold>
}
