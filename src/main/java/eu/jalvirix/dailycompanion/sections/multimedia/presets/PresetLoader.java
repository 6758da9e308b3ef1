package eu.jalvirix.dailycompanion.sections.multimedia.presets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import loader.ResultLoader;
import app.log.Logger;
import app.drive.data.RadioStation;

import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds all 15 preset slots of one band as 3 sets of 5. Slots not matched by a received station
 * keep the placeholder made by createStation.
 */
public class PresetLoader extends ResultLoader<List<RadioStation>> {
    private final Object lock = new Object();
    private RadioManager radioManager;
    private RadioManager.Band band;
    private ListUpdateReceiver receiver;

    public PresetLoader(final Context context, final RadioManager.Band band) {
        super(context);

        this.band = band;
        radioManager = RadioManager.getInstance(context);
    }

    public void cancelPresetRequest() {
        if (receiver != null) {
            receiver.finishAndNotify();
        }
        radioManager.clearDabPreset();
    }

    @Override
    protected void onLoadStart() {

    }

    @Override
    public void onCanceled(final List<RadioStation> data) {
        super.onCanceled(data);

        // Wakes the loader thread blocked in lock.wait() so the loop can see the cancellation.
        if (receiver != null) {
            receiver.finishAndNotify();
        }
    }

    @Override
    protected void onResetState() {

    }

    @Override
    public List<RadioStation> loadInBackground() {
        int index = 0;
        //initialize full list
        List<RadioStation> presetList = new ArrayList<>(15);
        for (int i = 0; i < 15; i++) {

            RadioStation release = radioManager.createStation(band);
            // index++ % 5 equals i % 5, so slot 7 gets position 2 and bank 7. presetBank is the
            // absolute slot 0..14 and is used later as a list index.
            release.presetPosition = index++ % 5;
            release.presetBank = i;
            presetList.add(release);
        }

        try {
            // An interruption is only printed; loading continues.
            Thread.sleep(3000);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        //fetch preset lists (3 times)
        receiver = new ListUpdateReceiver(LocalBroadcastManager.getInstance(getContext()), lock);
        String monitoredAction = null;
        for (int presetSet = 0; presetSet < 3 && !isLoadInBackgroundCanceled(); presetSet++) {
            // finishAndNotify unregisters the receiver after every set, so it is registered again
            // on each pass with a fresh count.
            receiver.listen(RadioManager.PRESET_PAGE_SIZE);

            try {
                // The lock is held from sending the requests until wait() releases it.
                // finishAndNotify needs the same lock, so a notify sent while the requests are
                // going out is delivered only once this thread waits.
                synchronized (lock) {
                    // The requests are sent only on the first pass. Later sets just wait for more
                    // broadcasts. A non-null monitoredAction also records that the band's list was
                    // closed with setPresetName(false).
                    if (monitoredAction == null) {//needed only for first set

                        //ask for updated data on device
                        radioManager.setPresetName(band.code, false);
                        Thread.sleep(200);
                        radioManager.sendBandSelect(band);
                    }
                    monitoredAction = radioManager.buildPresetLabel(band, presetSet);
                    Logger.logSilent(this, "****** waiting for presets: " + monitoredAction);
                    // Woken by finishAndNotify: after the last expected broadcast, 4 s after the
                    // set began or after a broadcast with none following, or on cancel.
                    lock.wait();
                }
                Logger.logSilent(this, "****** presets received");
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            Logger.logSilent(this, " presets retrieved for set: " + (presetSet == 0 ? "A" : (presetSet == 1 ? "B" : "C")));

            //current list is updated
            final List<RadioStation> tempList = radioManager.getSortedStationList(band);

            //for each element in received list substitute correspondent element
            //  in full list (A1 -> list[0], A2 -> list[1], ...)
            for (final RadioStation radioStation : tempList) {
                try {
                    if (!TextUtils.isEmpty(radioStation.shortName)) {
                        final int length = radioStation.shortName.length();
                        // The last character of shortName is the position and the third-from-last
                        // is the set. For example, a name ending "1x3" gives set 1 and position 3,
                        // so itemIndex is 3 + 1 * 5 = 8. The name needs at least three characters,
                        // set must be 0-2 and position 0-4 to stay inside the 15 slots. Only
                        // NumberFormatException is caught here.
                        final int position = Integer.parseInt(radioStation.shortName.substring(length - 1));
                        final int set = Integer.parseInt(radioStation.shortName.substring(length - 3, length - 2));
                        final int itemIndex = position + set * 5;
                        // Removing and then inserting at the same index replaces the placeholder
                        // while keeping the list at 15 entries in slot order.
                        presetList.remove(itemIndex);
                        presetList.add(itemIndex, radioStation);
                    }
                } catch (final NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // -1 means no current preset. Any other value is used directly as an index into the 15
        // slots.
        final int currentBank = radioManager.getCurrentPreset().presetBank;
        if (currentBank != -1) {
            final RadioStation currentPreset = presetList.get(currentBank);
            currentPreset.favorite = true;
        }

        // Closes the band's list again, asynchronously, but only if a first pass ran.
        if (monitoredAction != null) {
            //reset band to true
            radioManager.setPresetName(band.code, true);
        }

        return presetList;
    }

    @Override
    protected void releaseResult(final List<RadioStation> data) {

    }

    /**
     * Counts list-changed broadcasts for one set. It starts a 4 s timeout when it begins listening,
     * restarts it after each broadcast, and releases the waiting loader on the last expected
     * broadcast or on timeout.
     */
    private static class ListUpdateReceiver extends BroadcastReceiver {

        private CountDownTimer timer;
        private final Object lock;
        private LocalBroadcastManager broadcastManager;
        private int missingCount;
        private ListUpdateReceiver self;


        public ListUpdateReceiver(final LocalBroadcastManager broadcastManager, final Object lock) {
            this.broadcastManager = broadcastManager;
            this.lock = lock;
            this.self = this;
        }

        public void listen(final int count) {
            missingCount = count;
            broadcastManager.registerReceiver(this, new IntentFilter(
                    "MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED"));
            // The timeout also runs before the first broadcast, so a set that gets none is
            // released too. The timer needs the main looper, where the broadcasts arrive.
            new Handler(Looper.getMainLooper()).post(() -> startTimer(4000));
        }

        @Override
        public synchronized void onReceive(final Context context, final Intent intent) {

            if ("MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED".equals(intent.getAction())) {
                Logger.logSilent(this, "received list update. missing: " + (missingCount - 1));
                if (timer != null) {
                    timer.cancel();
                }
                missingCount--;
                if (missingCount == 0) {
                    finishAndNotify();
                } else {
                    //start countdown for next update
                    startTimer(4000);
                }
            }
        }

        private void startTimer(final long delay) {
            timer = new CountDownTimer(delay, 1000) {
                @Override
                public void onFinish() {
                    Logger.logSilent(ListUpdateReceiver.this, "****** FINISHED COUNTDOWN!!");
                    finishAndNotify();
                }

                @Override
                public void onTick(final long l) {

                }
            }.start();
        }

        public void finishAndNotify() {
            Logger.logSilent(this, "****** clearupAndNotify!!-> NOTIFYING LOCK");
            if (timer != null) {
                timer.cancel();
            }
            broadcastManager.unregisterReceiver(self);
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
