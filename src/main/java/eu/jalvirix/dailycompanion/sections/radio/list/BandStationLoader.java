/*
 * Loads the station list of one radio band and reloads it when the radio reports that band's list
 * changed. The first background load waits two seconds, asks RadioManager to recall the band and
 * then reads the band's station list; later loads only read the list. The receiver is created in
 * onLoadStart and unregistered on reset. It filters list-change broadcasts by the radio property
 * mapped from the band and calls onContentChanged, which triggers those later loads.
 */
package eu.jalvirix.dailycompanion.sections.radio.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import loader.ResultLoader;
import app.log.Logger;
import app.drive.data.RadioStation;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

import java.util.List;

public class BandStationLoader extends ResultLoader<List<RadioStation>> {

    private RadioManager.Band band;
    private BroadcastReceiver receiver;
    private boolean loaded;

    private RadioManager repository;
    private LocalBroadcastManager broadcastManager;

    public BandStationLoader(Context context, RadioManager.Band band) {
        super(context);
        repository = RadioManager.getInstance(context);
        this.band = band;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected void onResetState() {

        if(receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
            // Resetting loaded means a restarted load waits and sends the band recall again.
            loaded = false;
        }
    }

    public RadioManager.Band getBand() {
        return band;
    }

    @Override
    protected void onLoadStart() {

        if(receiver == null) {
            receiver = new BandChangeReceiver(band, this);
            broadcastManager.registerReceiver(receiver, new IntentFilter("MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED"));
        }
    }

    @Override
    protected void releaseResult(List<RadioStation> result) {
    }

    @Override
    public List<RadioStation> loadInBackground() {

        if(!loaded){
            try {
                // An interruption is only printed; the recall below is still sent.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Once set, loaded stays true until reset, so content-change reloads skip both the
            // wait and the recall.
            repository.sendBandRecall(band);
            loaded = true;
        }

        // Read on every load, including those triggered by the receiver.
        return repository.getStationList(band);
    }

    private static class BandChangeReceiver extends BroadcastReceiver {
        private Loader loader;
        private int radioProperty;

        public BandChangeReceiver(RadioManager.Band band, Loader loader) {

            // Radio property reported for changes of this band's station list
            switch(band) {
                case FM:
                    this.radioProperty = 1;
                    break;
                case DAB:
                    this.radioProperty = 3;
                    break;
                case AM:
                    this.radioProperty = 2;
                    break;
                default:
                    // Bands other than FM, DAB and AM match property 0, the same value getInt
                    // yields for a broadcast without the field.
                    radioProperty = 0;
                    break;
            }

            this.loader = loader;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if("MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED".equals(intent.getAction())
                    && intent.getExtras().getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY") == radioProperty) {
                Logger.logSilent(this, "Received change notification---> calling on content changed" );
                loader.onContentChanged();
            }
        }
    }

}
