/*
 * Receives media-button intents. For a down or up event of the next, previous, play or pause keys,
 * it aborts the broadcast, then re-sends the same intent through LocalBroadcastManager to
 * listeners inside the app. Intents with a null or empty action, or with any other action, are
 * ignored.
 */
package eu.jalvirix.dailycompanion.sections.multimedia.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

public class RemoteControlReceiver extends MediaButtonReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (!TextUtils.isEmpty(action)) {

                switch (action) {

                    case Intent.ACTION_MEDIA_BUTTON:
                        //don't propagate the event if we handled it
                        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Down and up events both count, so one key press aborts twice. Other keys
                        // and other key actions are not aborted but are still re-sent locally
                        // below.
                        if (event.getAction() == KeyEvent.ACTION_DOWN ||
                            event.getAction() == KeyEvent.ACTION_UP) {
                            final int keyCode = event.getKeyCode();
                            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                                    || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                abortBroadcast();
                            }
                        }
                        //propagate the intent
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        break;
                }
            }
        }
    }
}
