/*
 * Loads a USB list page for a query string and keeps it refreshed. The first background load asks
 * RadioManager for the page at the current offset and advances the offset by one page. Every load
 * then returns a new list built from what RadioManager collects into the shared stations list. A
 * local broadcast receiver is registered when loading starts and removed on reset; it calls
 * onContentChanged for list-change broadcasts, which runs the loader again without sending the
 * page request a second time.
 */
package eu.jalvirix.dailycompanion.sections.multimedia.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.SelectableItem;
import loader.ResultLoader;
import app.log.Logger;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

import java.util.ArrayList;
import java.util.List;

public class StationQueryLoader extends ResultLoader<List<SelectableItem>> {

    private String query;
    private BroadcastReceiver receiver;
    private boolean loaded;

    private RadioManager repository;
    /**
     * Offset of the next page to request; each request advances it by RadioManager.LIST_PAGE_SIZE,
     * so after the first load it holds one page size.
     */
    private int offset = 0;
    private List<SelectableItem> stations = new ArrayList<>();
    private LocalBroadcastManager broadcastManager;

    public StationQueryLoader(Context context, String query) {
        super(context);
        repository = RadioManager.getInstance(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        this.query = query;
        stations.clear();
        offset = 0;
    }

    @Override
    protected void onResetState() {

        if(receiver != null) {
            // Clearing loaded here makes the next load send a page request again at the current
            // offset.
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
            loaded = false;
        }
    }

    public void loadMore(){
        // Requests the page at the current offset, then moves past it, so consecutive calls ask
        // for successive pages.
        repository.sendPresetSelect(query, offset);
        offset += RadioManager.LIST_PAGE_SIZE;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    protected void onLoadStart() {

        if(receiver == null) {
            receiver = new ListChangeReceiver(this);
            broadcastManager.registerReceiver(receiver, new IntentFilter("MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED"));
        }
    }

    @Override
    protected void releaseResult(List<SelectableItem> result) {
    }

    @Override
    public List<SelectableItem> loadInBackground() {

        if(!loaded){
            repository.selectUsbItem(query, offset);
            offset += RadioManager.LIST_PAGE_SIZE;
            loaded = true;
        }

        // Wraps the result in a new list on every load, so each delivery is a distinct list
        // object.
        return new ArrayList<>(repository.collectUsbList(query, stations));
    }

    private static class ListChangeReceiver extends BroadcastReceiver {
        private Loader loader;
        private int radioProperty = 0;

        public ListChangeReceiver(Loader loader) {
            this.loader = loader;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if("MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED".equals(intent.getAction())
                    && intent.getExtras().getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY") == radioProperty) {
                Logger.logSilent(this, "Received change notification---> calling on content changed");
                loader.onContentChanged();
            }
        }
    }

}
