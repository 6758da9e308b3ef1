/*
 * Plays a queue of Message2 tracks through a single Android MediaPlayer and publishes it to remote
 * controls while Bluetooth A2DP is on, through RemoteControlClient below API 21 and MediaSession
 * from 21 on. A queue has to be set through setTracks or showTracks before play, pause or
 * navigation do anything. Play and pause then run as a PlayerTask: its background step takes the
 * static syncLock, and its main-thread step notifies the PickerCallback. Track changes go through
 * skipToNext, previous and loadSong, steered by loopMode, shuffleMode and a retry count for
 * unreadable tracks. The SearchFilter field holds the shared flags (playing, player built, focus
 * held, restore pending) that focus callbacks, receivers and the 300 ms progress ticker read and
 * change, while the current index and position are written to AppPreferences and reloaded later.
 */
package app.music.query;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AppPreferences;
import app.log.Logger;
import model.Message2;
import eu.jalvirix.dailycompanion.sections.model.SearchFilter;

import eu.jalvirix.dailycompanion.sections.multimedia.receiver.RemoteControlReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Process-wide player behind MusicPicker, obtained through getInstance. isPrepared() is true
 * whenever the queue is non-empty, isPlaying() once started with a live MediaPlayer, and
 * requestAudioFocus() requests audio focus.
 */
public class MediaPlayerImpl  implements MediaPlayer.OnCompletionListener, MusicPicker {

    /**
     * Playback position in milliseconds, captured by saveSongState and getPosition;
     * restoreSongState seeks to it after reloading savedSongIndex.
     */
    private int savedPosition;
    /**
     * Always the application context, set in the constructor, so the long-lived singleton does not
     * hold on to an activity.
     */
    private Context context;

    private MediaPlayer mediaPlayer;
    private PlayerReceiver headsetReceiver;
    private LocalMediaButtonReceiver mediaButtonReceiver;

    private AudioManager audioManager;
    private SearchFilter state;


    /**
     * The queue that songIndex points into; after shuffling it is a shuffled copy, otherwise it is
     * the same list object as originalList.
     */
    private List<Message2> currentList;
    /**
     * The queue in the order it was supplied; shuffleQueue copies it, and turning shuffle off or
     * leaving repeat mode 0 maps songIndex back into it with indexOf.
     */
    private List<Message2> originalList;

    /**
     * toggleRepeat() cycles it 0 → 1 → 2 → 0. In skipToNext, 0 stops after the last track, 1 advances
     * only on an explicit skip and otherwise replays the track, and 2 wraps around to the first
     * track.
     */
    private int loopMode;

    /**
     * Receives state, track, repeat, shuffle and progress updates; it may be null, and every call
     * site checks for that.
     */
    private PickerCallback listener;
    /**
     * At 3 the queue is shuffled through shuffleQueue; at 4 it is in original order. toggleShuffle()
     * toggles between them.
     */
    private int shuffleMode = 4;

    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
    private Handler handler;

    /**
     * Static lock shared with PlayerTask's background work and the track-loading paths, so a play
     * or pause does not run while loadSong is resetting or preparing the same MediaPlayer.
     */
    private static final Object syncLock = new Object();
    private AppPreferences prefs;
    /**
     * Index into currentList of the current track; loadSong only adopts an index smaller than the
     * list size.
     */
    private int songIndex;

    private static MediaPlayerImpl instance;

    /**
     * Count of consecutive IOExceptions in loadSong; a load that gets through the try body resets
     * it to 0, and the third failure in a row resets the player instead of trying another track.
     */
    private int failureCount;

    /**
     * loadFailed makes previous() step back instead of restarting; previousRequested picks the
     * direction of a retry after a failed load; metadataPending forces the next published update
     * to rewrite metadata even when the title is unchanged.
     */
    private boolean loadFailed, previousRequested, metadataPending;

    private ComponentName mediaButtonComponent;

    /**
     * Title last published by updateMediaSession; comparing against it avoids rewriting metadata
     * on every 300 ms tick.
     */
    private String lastTitle = "";

    /**
     * Seeded with the current time in the constructor and used only by shuffleQueue.
     */
    private Random random;

    /**
     * Used below API 21; created once in initPlayer and dropped again in release.
     */
    private RemoteControlClient remoteControlClient;

    /**
     * Used from API 21 on; created in initPlayer while null, then released and nulled in release,
     * so the next initPlayer builds a fresh one.
     */
    private MediaSession mediaSession;
    private MediaSessionCallback mediaSessionCallback;

    /**
     * Each change is recorded in lastFocusChange only after the switch, so restoreFocusState in
     * the GAIN case still sees the loss that came before this gain.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    Logger.logSilent(getClass().getName(), "Audio focus change:  AUDIOFOCUS_GAIN");
                    // A LOSS released the player, so it is rebuilt first. initPlayer clears audioFocusGranted,
                    // which is why audioFocusGranted is set only after it.
                    initPlayer();
                    state.audioFocusGranted = true;
                    restoreFocusState();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time
                    // Stop playback and release media player
                    Logger.logSilent(getClass().getName(), "Audio focus change:  AUDIOFOCUS_LOSS");
                    state.audioFocusGranted = false;
                    // Index and position are saved before release() discards the player, so a
                    // later play can restore them.
                    saveSongState();
                    release();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    Logger.logSilent(getClass().getName(), "Audio focus change:  AUDIOFOCUS_LOSS_TRANSIENT");
                    state.audioFocusGranted = false;
                    // Remembers whether audio was actually playing, so the later gain resumes only
                    // in that case. pause() pauses through PlayerTask.
                    state.wasPlayingBeforeFocusLoss = mediaPlayer.isPlaying();
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    Logger.logSilent(getClass().getName(), "Audio focus change:  AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    state.audioFocusGranted = false;
                    // Ducks to 20% volume on both channels; restoreFocusState puts it back to full
                    // volume on the next gain.
                    mediaPlayer.setVolume(.2f, .2f);
                    break;
            }
            state.lastFocusChange = focusChange;
        }
    };

    /**
     * Private, so instances come only from getInstance. The receivers and the handler are built
     * once here and reused across player rebuilds.
     */
    private MediaPlayerImpl(Context context) {
        this.context = context.getApplicationContext();

        prefs = AppPreferences.getInstance(this.context);
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context);

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        state = new SearchFilter();

        headsetReceiver = new PlayerReceiver(this);
        mediaButtonReceiver = new LocalMediaButtonReceiver(this);
        // A Handler built without a looper binds to the looper of the thread that first calls
        // getInstance; the progress ticker runs there.
        handler = new Handler();

        loopMode = 0;
        random = new Random(System.currentTimeMillis());
    }




    /**
     * Only builds descriptive strings; returning false lets MediaPlayer go on to call onCompletion
     * after the error.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String whatError, extraError;

            if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN && what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                whatError = " **   what: unknown - value:  " + what;
            }

            if (extra != Integer.MIN_VALUE && extra != MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                    && extra != MediaPlayer.MEDIA_ERROR_MALFORMED && extra != MediaPlayer.MEDIA_ERROR_IO
                    && extra != MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                extraError = " **   extra: unknown - value:  " + extra;
            }
            return false;
        }
    };

    /**
     * Save the current song state (current song and position) into shared preferences
     */
    private void saveSongState() {
        // restorePending marks a restore as pending. restoreSongState consumes it on the next play.
        state.restorePending = true;
        state.savedSongIndex = songIndex;
        // With no player the saved position falls back to 0. Because every save sets
        // restorePending, the next executePlay reloads savedSongIndex and seeks to this position
        // instead of just starting the prepared song.
        savedPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;

        SharedPreferences.Editor editor = prefs.edit();
        // LAST_SONG_INDEX and LAST_SONG_POS are the keys setTracks reads back to restore the last
        // track and position.
        prefs.putInt("LAST_SONG_INDEX", songIndex);
        prefs.putInt("LAST_SONG_POS", savedPosition);
        editor.apply();

        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: saveSongState: song state saved in shared preferences");
    }

    /**
     * Reload the current song from its beginning and save the song state
     */
    private void reloadSong() {
        // Runs only with a non-empty queue. loadSong starts the song only if playing is set.
        if (isPrepared()) {
            // The state is saved after loading, so the stored position is read from the freshly
            // prepared track.
            loadSong(songIndex);
            saveSongState();
        }
    }

    /**
     * Start a timer to notify the player UI every 300ms
     */
    private void startProgressTicker() {
        // Clearing first keeps a single ticker chain alive, so repeated starts never stack into
        // several ticks per 300 ms.
        stopProgressTicker();
        handler.postDelayed(progressTicker, 300);
    }

    /**
     * Each tick tells the listener to refresh progress and, with a non-empty queue, republishes
     * the playback position; it reschedules itself until stopProgressTicker clears the handler.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onProgressTick();
            }

            if (isPrepared()) {
                refreshMediaInfo();
            }

            // Re-schedule the ticker to continue
            handler.postDelayed(this, 300);
        }
    };

    /**
     * Stops playback without releasing the player; a stopped MediaPlayer must be reset and
     * prepared before it can start again, which loadSong does.
     */
    private void stopPlayback() {
        Logger.logSilent(MediaPlayerImpl.class.getName(), "Stop reproduction called");

        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: stopPlayback: waiting for syncObj");
        synchronized (syncLock) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: stopPlayback: syncObj acquired");
            // Held under syncLock so the stop cannot interleave with a load or a PlayerTask on the
            // same MediaPlayer.
            mediaPlayer.stop();
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: stopPlayback: media player stopped");
        }

        stopProgressTicker();

        state.playing = false;

        // Unregister the headset receiver
        if (headsetReceiver != null && headsetReceiver.headsetRegistered) {
            // The flag guards the unregister, since unregistering a receiver that is not
            // registered throws IllegalArgumentException.
            headsetReceiver.headsetRegistered = false;

            context.unregisterReceiver(headsetReceiver);
        }

        if (listener != null) {
            listener.onStateChanged(false);
        }
    }

    /**
     * Reset the player starting point, so that the next song to play will start from the beginning of the queue
     */
    private void resetPlayer() {
        // Clears loadFailed so a later previous() restarts rather than steps back, then rewinds
        // both the live and the saved index to the first track.
        loadFailed = false;
        stopPlayback();
        state.savedSongIndex = 0;
        songIndex = 0;
        state.valueK = 0;
    }

    /**
     * Stop the timer to notify the player UI
     */
    private void stopProgressTicker() {
        // Passing null removes every pending post on this handler; in this class only the progress
        // ticker posts to it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from the receiver itself when the app-closing broadcast arrives; getInstance
     * registers it again on the next access.
     */
    private void unregisterAppClosingReceiver() {
        headsetReceiver.appClosingRegistered = false;
        localBroadcastManager.unregisterReceiver(headsetReceiver);
    }

    private void unregisterMediaButtonReceiver() {
        // The flag prevents a second unregister and lets registerMediaButtonReceiver register it
        // again later.
        if (mediaButtonReceiver.registered) {
            localBroadcastManager.unregisterReceiver(mediaButtonReceiver);
            mediaButtonReceiver.registered = false;
        }
    }

    /**
     * Sets the callback only on the main thread and only while the flag is clear; from
     * PlayerTask's background thread it just logs, and onPostExecute calls it again on the main
     * thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerMediaSessionCallback() {
        Logger.logSilent(MediaPlayerImpl.class.getName(), "Checking media session callback listener!!!");
        if (mediaSessionCallback == null) {
            Logger.logSilent(MediaPlayerImpl.class.getName(), "** media session was null, creating it");
            mediaSessionCallback = new MediaSessionCallback(localBroadcastManager);
        }

        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();

        if (isMainThread && !mediaSessionCallback.registered) {
            Logger.logSilent(MediaPlayerImpl.class.getName(), "** media session callback - setting callback listener");
            // The flag is set even when no session exists yet; release clears it when the session
            // goes away.
            if (mediaSession != null) {
                mediaSession.setCallback(mediaSessionCallback);
            }
            mediaSessionCallback.registered = true;
        } else {
            Logger.logSilent(MediaPlayerImpl.class.getName(), "** media session callback - did not register callback!!!  already registered? " + mediaSessionCallback.registered);
            Logger.logSilent(MediaPlayerImpl.class.getName(), "** media session callback - did not register callback!!!  is main Thread? " + isMainThread);
        }
    }

    /**
     * Shuffles a copy of originalList with the seeded Random, then moves the current track to the
     * front and sets songIndex to 0 so the playing track carries on. Example: original [A,B,C,D]
     * with C current and a shuffle of [D,A,C,B] gives [C,D,A,B] at index 0. Does nothing on an
     * empty queue.
     */
    private void shuffleQueue() {
        if (isPrepared()) {
            List<Message2> newList = new ArrayList<>(originalList);
            Collections.shuffle(newList, random);
            Message2 current = currentList.get(songIndex);
            // remove(Object) drops the first equal element, so with duplicate tracks only one copy
            // moves to the front.
            newList.remove(current);
            newList.add(0, current);
            songIndex = 0;
            currentList = newList;
        }
    }

    /**
     * Runs on PlayerTask's background thread under syncLock. The state is saved before pause() so
     * the position is read at its current point, and the ticker stops so the UI and remote
     * controls stop updating.
     */
    private void executePause() {
        state.playing = false;
        saveSongState();
        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePauseCmd: pausing media player");
        mediaPlayer.pause();
        stopProgressTicker();
    }

    /**
     * Runs on PlayerTask's background thread under syncLock and returns the resulting playing.
     * restoreSongState runs while playing is still false, so loadSong only prepares and start() runs
     * once, below. Without a pending restore, mediaPlayer must already hold a prepared song.
     */
    private boolean executePlay() {
        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePlayCmd");

        // PlayerTask has just forced a focus request; this path asks once more only when that one
        // was denied, and registers the media button receiver if the retry succeeds.
        if (!state.audioFocusGranted) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePlayCmd: no audio focus granted -> requesting audio focus");
            Logger.logSilent(MediaPlayerImpl.class.getName(), " **  player is paused and no audio focus is granted -> requesting audio focus");
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // audioFocusGranted records whether audio focus is held. It is set only from a request result or
            // the GAIN callback.
            state.audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePlayCmd: audio focus request result = " + result);
            if (state.audioFocusGranted) {
                registerMediaButtonReceiver();
            }
        }

        if (state.audioFocusGranted) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePlayCmd: audio focus granted");
            // Set before starting so the next publish rewrites the track details even when the
            // title is unchanged.
            metadataPending = true;
            Logger.logSilent(MediaPlayerImpl.class.getName(), " **  player is paused and audio focus is granted -> calling player.play");
            if (!state.playing) {
                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePlayCmd: player wasn't playing");
                Logger.logSilent(MediaPlayerImpl.class.getName(), "starting Media Player..");

                // Start listening for headset plug/unplug
                context.registerReceiver(headsetReceiver,
                        new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                // Recorded so stopPlayback unregisters the receiver exactly once.
                headsetReceiver.headsetRegistered = true;

                registerMediaButtonReceiver();

                // After release() playerInitialized is false; the forced focus request in
                // PlayerTask normally rebuilds the player first, so this check is a fallback
                // before the song is restored.
                if (!state.playerInitialized) {
                    initPlayer();
                }

                restoreSongState();

                state.playing = true;

                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePlayCmd: starting media player");
                mediaPlayer.start();
            } else {
                Logger.logSilent(MediaPlayerImpl.class.getName(), "Media Player already started");
            }

            // Started in both branches, so a play request while already playing still restarts the
            // ticker.
            startProgressTicker();
        }
        // False when focus was denied; PlayerTask passes this value on to the listener.
        return state.playing;
    }

    /**
     * Retry step after a failed load: it keeps the direction of the last navigation, stepping back
     * when previous() was the last call and forward otherwise.
     */
    private void playOrSkip() {
        if (previousRequested) {
            previous();
        } else {
            skipToNext(false);
        }
    }

    /**
     * Does nothing once playerInitialized is set. A new player starts with audioFocusGranted cleared, so focus has to be
     * requested again before it can play.
     */
    private void initPlayer() {
        // Guards the whole setup, so repeated calls from setTracks, skipToNext, previous and
        // requestAudioFocus reuse the same MediaPlayer.
        if (!state.playerInitialized) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: initAndroidMediaPlayer: player was not ready -> initializing");
            Logger.logSilent(MediaPlayerImpl.class.getName(), "initializing media player");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // This object receives completion events, which onCompletion turns into an advance or
            // a reload.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(errorListener);
            state.playerInitialized = true;
            state.audioFocusGranted = false;

            registerMediaButtonReceiver();

            // Below API 21 media buttons and metadata go through a RemoteControlClient; from 21 on
            // they go through a MediaSession.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (remoteControlClient == null) {
                    Logger.logSilent(MediaPlayerImpl.class.getName(), "init() - API " + Build.VERSION.SDK_INT + " lower then 21");
                    Logger.logSilent(MediaPlayerImpl.class.getName(), "init() - Using RemoteControlClient API.");
                    mediaButtonComponent = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
                    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    mediaButtonIntent.setComponent(mediaButtonComponent);

                    // The media-button intent targets RemoteControlReceiver by component, and the
                    // PendingIntent wraps it for the RemoteControlClient.
                    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

                    remoteControlClient = new RemoteControlClient(mediaPendingIntent);

                    // Advertises previous, next, play, pause, play-pause and stop buttons to the
                    // remote control.
                    int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
                    remoteControlClient.setTransportControlFlags(flags);
                    audioManager.registerRemoteControlClient(remoteControlClient);
                }

                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: initAndroidMediaPlayer: created new media player");
            } else {
                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: initAndroidMediaPlayer: player was ready");
                if (mediaSession == null) {
                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: initAndroidMediaPlayer: media session is null");
                    Logger.logSilent(MediaPlayerImpl.class.getName(), "initAndroidMediaPlayer() - API " + Build.VERSION.SDK_INT + " greater or equals 21");
                    Logger.logSilent(MediaPlayerImpl.class.getName(), "initAndroidMediaPlayer() - Using MediaSession API.");
                    mediaSession = new MediaSession(context, "PlayerServiceMediaSession");
                    mediaSession.setFlags(
                            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                    // The callback forwards session media-button events as local broadcasts to
                    // LocalMediaButtonReceiver.
                    registerMediaSessionCallback();
                    mediaSession.setActive(true);

                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: initAndroidMediaPlayer: media session created");
                }
            }
        }
    }

    /**
     * Tells the listener which track is now current (null for an empty queue), then republishes
     * metadata and position.
     */
    private void notifyTrackChanged() {
        if (listener != null) {
            listener.onTrackChanged(getCurrentTrack());
        }

        refreshMediaInfo();
    }

    /**
     * Guarded by the flag because getInstance calls this on every access.
     */
    private void registerAppClosingReceiver() {
        if (!headsetReceiver.appClosingRegistered) {
            localBroadcastManager.registerReceiver(headsetReceiver,
                    new IntentFilter("eu.jalvirix.dailycompanion.APP_CLOSING_BROADCAST"));
            headsetReceiver.appClosingRegistered = true;
        }
    }

    /**
     * Listens on the local broadcast manager, which is where MediaSessionCallback rebroadcasts
     * media button intents.
     */
    private void registerMediaButtonReceiver() {
        if (!mediaButtonReceiver.registered) {
            localBroadcastManager.registerReceiver(mediaButtonReceiver,
                    new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
            mediaButtonReceiver.registered = true;
        }
    }



    /**
     * Called on a focus gain with the loss that preceded it: a duck returns to full volume, a
     * transient loss resumes only if audio was playing then, and any other value resumes when
     * playing is set but the MediaPlayer is silent.
     */
    private void restoreFocusState() {
        switch (state.lastFocusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Logger.logSilent(MediaPlayerImpl.class.getName(), "----  last state:  AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger.logSilent(MediaPlayerImpl.class.getName(), "----  last state:  AUDIOFOCUS_LOSS_TRANSIENT");
                if (state.wasPlayingBeforeFocusLoss) {
                    // Cleared before play() so a later gain does not resume a second time.
                    state.wasPlayingBeforeFocusLoss = false;
                    metadataPending = true;
                    play();
                }
                break;
            default:
                Logger.logSilent(MediaPlayerImpl.class.getName(), "----  last state:  default case");
                if (state.playing && !mediaPlayer.isPlaying()) {
                    metadataPending = true;
                    play();
                }
                break;
        }
    }

    /**
     * Restore the song state (song) and possibly (position) when the function is first called
     */
    private void restoreSongState() {
        // Loads savedSongIndex, then seeks; because selectPosition saves the state again,
        // restorePending is set once more after this returns.
        if (state.restorePending) {
            state.restorePending = false;
            loadSong(state.savedSongIndex);
            selectPosition(savedPosition);
        }
    }

    /**
     * Called by MediaPlayer at the end of a track: while playing it advances according to loopMode
     * (repeat mode 1 replays the same track), otherwise it rewinds by reloading the current track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isPlaying()) {
            skipToNext(false);
        } else {
            reloadSong();
        }
    }

    /**
     * Push the metadata of the passed song and the playback state to the remote control client or media session.
     *
     * @param track song whose details are published
     * @param isPlaying true if media player is playing false if media player is paused
     */
    private void updateMediaSession(Message2 track, boolean isPlaying, long pos) {
        // Publishes only while A2DP is on, focus is held and a track exists; otherwise it just
        // logs, and metadataPending stays set for a later call.
        if (audioManager.isBluetoothA2dpOn() && state.audioFocusGranted && track != null) {
            String title = track.getSubtitle();
            String artist = track.getTitle();
            String album = track.getHeader() != null ? track.getHeader().getCode() : "";
            // getPriority() is scaled by 1000, so a value of 215 is published as a duration of
            // 215000.
            long duration = track.getPriority() * 1000;

            boolean titleChanged = false;

            // Metadata is rewritten only when the title differs from the last published one or
            // metadataPending is set; the playback state below goes out on every call.
            if (!lastTitle.equals(title)) {
                titleChanged = true;
                lastTitle = title;
            }

			/*
			 * Update the current metadata
			 */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (remoteControlClient != null) {

                    if (titleChanged || metadataPending) {
                        RemoteControlClient.MetadataEditor editor = remoteControlClient
                                .editMetadata(true);
                        editor.putString(
                                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                artist);
                        editor.putString(
                                MediaMetadataRetriever.METADATA_KEY_TITLE,
                                title);
                        editor.putString(
                                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                album);
                        editor.putLong(
                                MediaMetadataRetriever.METADATA_KEY_DURATION,
                                duration);
                        editor.putLong(
                                MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
                                1);
                        editor.apply();
                    }

			/*
			 * Update the current PlaybackState
			 */

                    if (isPlaying) {
                        // Speed 1 while playing and 0 while paused, with pos as the current
                        // position in milliseconds.
                        remoteControlClient
                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING,
                                        pos, 1);
                    } else {
                        remoteControlClient
                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED,
                                        pos, 0);
                    }
                }
            } else {
                if (mediaSession != null) {
                    if (titleChanged || metadataPending) {
                        // Update the metadata
                        MediaMetadata metadata = new MediaMetadata.Builder().putString(
                                MediaMetadata.METADATA_KEY_TITLE, title).putString(
                                MediaMetadata.METADATA_KEY_ARTIST,
                                artist).putString(
                                MediaMetadata.METADATA_KEY_ALBUM,
                                album).putLong(
                                MediaMetadata.METADATA_KEY_DURATION,
                                duration).putLong(
                                MediaMetadata.METADATA_KEY_TRACK_NUMBER,
                                1).build();
                        mediaSession.setMetadata(metadata);
                    }

                    // This local named state shadows the SearchFilter field for the rest of the
                    // block. Both branches advertise play, pause, next and previous; only the
                    // state and speed differ.
                    PlaybackState state = isPlaying ?
                            // Update the play state
                            new PlaybackState.Builder().setActions(
                                    PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).setState(
                                    PlaybackState.STATE_PLAYING, pos,
                                    1.0f).build() :
                            new PlaybackState.Builder().setActions(
                                    PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).setState(
                                    PlaybackState.STATE_PAUSED, pos, 0).build();

                    mediaSession.setPlaybackState(state);
                }

            }

            // Cleared only after a publish, so a pending rewrite survives calls that skip
            // publishing.
            metadataPending = false;
        } else {
            Logger.logSilent(MediaPlayerImpl.class.getName(), "NOT NOTIFYING METADATA");
            Logger.logSilent(MediaPlayerImpl.class.getName(), "** is Audio Focus granted? " + state.audioFocusGranted);
            Logger.logSilent(MediaPlayerImpl.class.getName(), "** is A2DP on? " + audioManager.isBluetoothA2dpOn());
        }
    }

    /**
     * Tears down the remote-control registration or the media session, and the MediaPlayer; with
     * playerInitialized cleared, the next initPlayer builds everything again. The player part runs
     * only while playerInitialized is set.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void release() {
        Logger.logSilent(MediaPlayerImpl.class.getName(), "Releasing media player");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mediaButtonComponent != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            remoteControlClient = null;
        } else {
            if (mediaSession != null) {
                mediaSession.release();
                mediaSessionCallback.registered = false;
                mediaSession = null;
            }
        }

        if (state.playerInitialized) {
            state.playerInitialized = false;

            // Runs while mediaPlayer is still set, since stopPlayback calls stop() on it and
            // unregisters the headset receiver.
            stopPlayback();

            // Release the player
            mediaPlayer.reset();
            // Nulling the field makes isPlaying() return false and lets initPlayer create a new
            // player.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Also drops the local media button receiver; executePlay and initPlayer register it
        // again.
        unregisterMediaButtonReceiver();
    }

    /**
     * Load the song at the given index of the current list into the media player.
     */
    private void loadSong(int aIndex) {
        // syncLock is taken before this object's monitor, the same order PlayerTask uses.
        synchronized (syncLock) {
        // syncLock is entered again in the inner block; Java monitors are reentrant, so these
        // nested acquisitions on the same thread do not block.
        synchronized (this) {
        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: setSongFromList");
        try {
            // An empty list or an index at or past the end goes to resetPlayer instead, which
            // stops playback and rewinds to the first track.
            if (currentList != null && currentList.size() > 0 && (aIndex < currentList.size())) {
                songIndex = aIndex;

                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: setSongFromList: waiting on syncObj");
                synchronized (syncLock) {
                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: setSongFromList: syncObj acquired");

                    // reset() returns the player to its idle state so setDataSource can be called,
                    // whatever state the previous track left it in.
                    mediaPlayer.reset();
                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: setSongFromList: setting song on media player");

                    // The track's getBody() value is passed as the data source.
                    mediaPlayer.setDataSource(currentList.get(songIndex).getBody());

                    try {
                        Thread.sleep(70);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    // prepare() is synchronous, so the track is ready to start when it returns.
                    mediaPlayer.prepare();

                    // The new track starts only when playback was already on; otherwise it stays
                    // prepared and silent at its start.
                    if (state.playing) {
                        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: setSongFromList: player was playing, starting the new song");
                        mediaPlayer.start();
                    }
                }
            } else {
                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: setSongFromList: song list is empty -> stopping player");
                resetPlayer();
            }

            // Reached after a successful load and after the empty-list reset alike, so either one
            // ends the failure streak.
            failureCount = 0;
            loadFailed = false;
        } catch (IllegalStateException e) {
            String tag = this.getClass().getSimpleName();
            String errorMsg = "------->" + e.getMessage();

            // An IllegalStateException is not retried: playback stops and the queue rewinds to the
            // first track.
            resetPlayer();

        } catch (IOException e) {
            String tag = this.getClass().getSimpleName();
            String errorMsg = "------->" + e.getMessage();

            // Example: three unreadable tracks in a row give failureCount 1 and 2, each followed
            // by a retry, then 3, which resets the player.
            failureCount++;
            loadFailed = true;
            if (failureCount < 3) {
                // Reports the failing track's data source to the listener before moving on.
                if (listener != null && currentList != null && currentList.get(songIndex) != null) {
                    listener.onError(currentList.get(songIndex).getBody());
                }

                // playOrSkip calls back into loadSong, so retries nest inside this call until a
                // load succeeds or the third failure resets.
                playOrSkip();
            } else {
                resetPlayer();
            }
        }
        }
        }
    }

    /**
     * isOnPlay is true for an explicit skip, as from next() or the next button. It is false for
     * completion and for retries.
     */
    private void skipToNext(boolean isOnPlay) {
        // syncLock is taken before this object's monitor, the same order PlayerTask uses.
        synchronized (syncLock) {
        synchronized (this) {
        Logger.logSilent(getClass().getName(), "Calling nextTrack method");
        // Any skip goes forward, so previousRequested is cleared and a failed load after it keeps
        // moving forward.
        previousRequested = false;

        // Ensures a MediaPlayer exists before loadSong uses it.
        initPlayer();

        if (isPrepared()) {
            // Example with four tracks at index 3: mode 0 wraps to 0 and stops, mode 2 wraps to 0
            // and keeps playing, and mode 1 on completion stays at 3 and replays it.
            if (loopMode == 0) {
                songIndex++;
                if (songIndex >= currentList.size()) {
                    songIndex = 0;
                    stopPlayback();
                }
            } else if (loopMode == 1) {
                // Without an explicit skip the index stays put, and loadSong below reloads the
                // same track from its start.
                if (isOnPlay) {
                    if (currentList.size() > songIndex + 1) {
                        songIndex++;
                    } else {
                        songIndex = 0;
                        stopPlayback();
                    }
                }

            } else if (loopMode == 2) {
                if (currentList.size() > songIndex + 1) {
                    songIndex++;
                } else {
                    songIndex = 0;
                }
            }

            // loadSong starts the track only if playing is still set, so after a stop at the end
            // of the queue the first track is left prepared but silent.
            loadSong(songIndex);
            saveSongState();
            notifyTrackChanged();
        }
        }
        }
    }

    /**
     * Within the first 4000 ms of a track it steps back one track; later it restarts the current
     * one. A failed last load also steps back. At index 0 in repeat mode 0 or 1 it pauses and
     * restarts track 0 instead of wrapping; in mode 2 it wraps to the last track.
     */
    @Override
    public void previous() {
        Logger.logSilent(MediaPlayerImpl.class.getName(), "Calling prevTrack method");
        // Marks backward navigation so a failed load retries by going further back.
        previousRequested = true;
        initPlayer();

        if (isPrepared()) {
            boolean startOver = false;
            if (mediaPlayer.getCurrentPosition() < 4000) {
                startOver = true;
            }

            if (startOver || loadFailed) {
                if (songIndex == 0 && (loopMode == 0 || loopMode == 1) && startOver) {
                    // The reload runs as PlayerTask's callback on the main thread, after the pause
                    // has finished in the background.
                    pauseWithCallback(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (syncLock) {
                                loadSong(songIndex);
                                mediaPlayer.seekTo(0);
                            }

                            saveSongState();
                            notifyTrackChanged();
                        }
                    });
                } else {
                    // Example: five tracks at index 0 in mode 2 at 1500 ms give -1, which wraps to
                    // index 4.
                    songIndex--;

                    if (songIndex >= 0) {
                        loadSong(songIndex);
                    } else {
                        songIndex = currentList.size() - 1;
                        loadSong(songIndex);
                    }
                }
            } else {
                // Past 4000 ms the same track is reloaded from its start.
                loadSong(songIndex);
            }

            // These run right away in every branch, including the index 0 restart, whose callback
            // saves and notifies again once the pause is done.
            saveSongState();

            notifyTrackChanged();
        }
    }

    /**
     * An explicit skip, so repeat mode 1 advances as well.
     */
    @Override
    public void next() {
        skipToNext(true);
    }

    @Override
    public int getRepeatMode() {
        return loopMode;
    }

    /**
     * Null when the queue is missing or empty.
     */
    @Override
    public Message2 getCurrentTrack() {
        return currentList != null && currentList.size() > 0 ? currentList.get(songIndex) : null;
    }

    /**
     * Decides on isPlaying(), which needs both the playing flag and a live MediaPlayer, so after
     * release it takes the play path.
     */
    @Override
    public void togglePlayPause() {
        if (isPlaying()) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: Media player was playing -> pausing playback");
            pause();
        } else {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: Media player was paused -> resuming playback");
            play();
        }
    }

    @Override
    public boolean isPrepared() {
        return currentList != null && currentList.size() > 0;
    }

    @Override
    public boolean isPlaying() {
        return state.playing && mediaPlayer != null;
    }

    /**
     * Asynchronous: the state changes on PlayerTask's background thread and the listener hears of
     * it in onPostExecute. With an empty queue nothing happens.
     */
    @Override
    public void play() {
        if (isPrepared()) {
            new PlayerTask(this, null).execute(true);
        }
    }

    @Override
    public void toggleRepeat() {
        switch (loopMode) {
            case 0:
                Logger.logSilent(MediaPlayerImpl.class.getName(), " **  current mode: LOOP_MODE_REPEAT_ALL - new mode: LOOP_MODE_REPEAT_ONE");
                loopMode = 1;
                // Leaving mode 0 also returns the queue to its original order, mapping the current
                // track to its index there; shuffleMode is left unchanged.
                if (isPrepared()) {
                    Message2 current = currentList.get(songIndex);
                    songIndex = originalList.indexOf(current);
                    currentList = originalList;
                }
                break;
            case 1:
                loopMode = 2;
                Logger.logSilent(MediaPlayerImpl.class.getName(), " **  current mode: LOOP_MODE_NORMAL - new mode: LOOP_MODE_REPEAT_ALL");
                break;
            case 2:
                Logger.logSilent(MediaPlayerImpl.class.getName(), " **  current mode: LOOP_MODE_REPEAT_ONE - new mode: LOOP_MODE_NORMAL");
                loopMode = 0;
                break;
        }

        if (listener != null) {
            listener.onRepeatModeChanged(loopMode);
        }
    }

    /**
     * Uses position 0 when there is no player; whether anything is published depends on
     * updateMediaSession's conditions.
     */
    public void refreshMediaInfo() {
        updateMediaSession(getCurrentTrack(), isPlaying(),
                mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
    }

    /**
     * The first call builds the instance from the application context; contexts passed later are
     * ignored.
     */
    public static MediaPlayerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerImpl(context);
        }

        // Runs on every call, so the app-closing receiver is back in place after it unregistered
        // itself.
        instance.registerAppClosingReceiver();

        return instance;
    }

    /**
     * Replays the full current state to the new listener so it starts in sync; passing null just
     * detaches the listener.
     */
    @Override
    public void setCallback(PickerCallback listener) {
        this.listener = listener;

        if (this.listener != null) {
            this.listener.onStateChanged(isPlaying());

            this.listener.onRepeatModeChanged(loopMode);

            this.listener.onShuffleModeChanged(shuffleMode);

            this.listener.onTrackChanged(getCurrentTrack());

            this.listener.onProgressTick();
        }
    }

    /**
     * Adopts the list only on the first call; later calls keep the current queue and only redo the
     * restore.
     */
    @Override
    public void setTracks(List<Message2> tracks) {
        if (currentList == null) {
            originalList = tracks;
            currentList = tracks;
        }

        // The player must exist before reloadSong or restoreSongState loads into it.
        initPlayer();

        //restore the last state of the player (index and seeker pos)
        if (prefs.contains("LAST_SONG_INDEX")) {
            // Values come from the preferences; the current fields serve as defaults only if a key
            // is missing.
            state.restorePending = true;
            state.savedSongIndex = prefs.getInt("LAST_SONG_INDEX", songIndex);
            savedPosition = prefs.getInt("LAST_SONG_POS", savedPosition);
        } else {
            // With no saved state the queue starts at its first track.
            songIndex = 0;
        }

        // Without a saved state the current track is loaded and prepared; with one, the saved
        // track is loaded and seeked to, in both cases only while nothing is playing.
        if (!currentList.isEmpty() && !state.restorePending && !isPlaying()) {
            reloadSong();
        } else if (state.restorePending && !isPlaying()) {
            restoreSongState();
        }

        // Tells the listener the current track in every case.
        notifyTrackChanged();
    }

    /**
     * Asynchronous like play(); nothing happens with an empty queue.
     */
    @Override
    public void pause() {
        Logger.logSilent(MediaPlayerImpl.class.getName(), "Calling pauseStopPlayback method");
        pauseWithCallback((Runnable) null);
    }

    /**
     * Replaces the queue, moves to the track at index and, if asked, starts playback.
     */
    @Override
    public void showTracks(List<Message2> tracks, int index, boolean playSong) {
        // syncLock is taken before this object's monitor, the same order PlayerTask uses.
        synchronized (syncLock) {
        synchronized (this) {
        originalList = tracks;
        currentList = tracks;
        // The index is lowered by one because skipToNext(false) below advances a step, except in
        // repeat mode 1 where it stays put. Example: index 3 in mode 0 becomes 2, then 3 after the
        // skip; in mode 1 it stays 3.
        songIndex = index - (loopMode == 1 ? 0 : 1);

        skipToNext(false);

        // With shuffle on, the chosen track moves to the front of a freshly shuffled queue.
        if (shuffleMode == 3) {
            shuffleQueue();
        }

        // play() is asynchronous, so this returns before playback has started.
        if (playSong && !isPlaying()) {
            play();
        }
        }
        }
    }

    /**
     * Also caches the position in savedPosition; 0 without a player.
     */
    @Override
    public int getPosition() {
        savedPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        return savedPosition;
    }

    /**
     * Without force it returns -1 and requests nothing while any music is active on the device or
     * this player is playing. Otherwise it ensures a player exists, records whether focus was
     * granted and returns the AudioManager request result.
     */
    @Override
    public int requestAudioFocus(boolean forceRequest) {
        Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: requestRemoteControlIfPossible: requesting audio focus, forced = " + forceRequest);
        if(!forceRequest && (audioManager.isMusicActive() || isPlaying())) {
            return -1;
        } else {
            initPlayer();
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: requestRemoteControlIfPossible: request audio focus result = " + result);
            state.audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            return result;
        }
    }

    /**
     * Switching on shuffles and keeps the current track first; switching off maps it back.
     * Example: shuffled [C,D,A,B] at index 0 over original [A,B,C,D] gives index 2.
     */
    @Override
    public void toggleShuffle() {
        Logger.logSilent(MediaPlayerImpl.class.getName(), "calling changeShuffle");
        if (shuffleMode == 4) {
            shuffleMode = 3;
            Logger.logSilent(MediaPlayerImpl.class.getName(), " **  current mode: SHUFFLE_MODE_OFF - new mode: SHUFFLE_MODE_ON");
            shuffleQueue();
        } else {
            shuffleMode = 4;
            Logger.logSilent(MediaPlayerImpl.class.getName(), " **  current mode: SHUFFLE_MODE_ON - new mode: SHUFFLE_MODE_OFF");
            if (isPrepared()) {
                Message2 current = currentList.get(songIndex);
                songIndex = originalList.indexOf(current);
                currentList = originalList;
            }
        }

        // The current track stays the same, but the listener and remote controls are refreshed.
        notifyTrackChanged();

        if (listener != null) {
            listener.onShuffleModeChanged(shuffleMode);
        }
    }

    private void pauseWithCallback(Runnable pauseCallback) {

        // With an empty queue neither the pause nor the callback runs.
        if (isPrepared()) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: pausePlaybackImpl: songs found -> executing new PlayerPlayPauseTask");

            new PlayerTask(this, pauseCallback)
                    .execute(false);
        } else {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: pausePlaybackImpl: no songs found -> do noop");
        }
    }

    /**
     * Without a player nothing is seeked, but the state is still saved.
     */
    @Override
    public void selectPosition(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: seekTo: media player seek to millis = " + position);

            refreshMediaInfo();
        }

        // Saving also sets restorePending, so the next play reloads the track and seeks to this
        // position.
        saveSongState();
    }

    /**
     * The song state is saved only when wasPlayingBeforeFocusLoss is set. Releasing also abandons audio focus.
     */
    @Override
    public void setInBackground(boolean stopRepRequest) {

        // Save the song state
        if (state.wasPlayingBeforeFocusLoss) {
            // The position is read from the live player before release() below discards it.
            saveSongState();
        }

        // Release the player if requested
        if (stopRepRequest) {
            release();
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Runs one play (true) or pause (false) command off the main thread, then reports back on it.
     * The result is the playing state after a play and always false after a pause.
     */
    private static class PlayerTask extends AsyncTask<Boolean, Void, Boolean> {

        private MediaPlayerImpl player;
        private Runnable callback;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // A missing argument counts as pause.
            boolean isPlay = params != null && params[0];
            boolean isPlaying = false;

            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: doInBackground: waiting on syncObj");
            // Held across the focus request and the whole command, so loads and stops on other
            // threads wait for it.
            synchronized (MediaPlayerImpl.syncLock) {
                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: doInBackground: syncObj lock acquired");
                if (isPlay) {
                    // Forces a fresh focus request so executePlay sees a current audioFocusGranted.
                    player.requestAudioFocus(true);
                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: doInBackground: executing player play command");
                    isPlaying = player.executePlay();
                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: doInBackground: media player playing status changed to " + isPlaying);
                } else {
                    Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: doInBackground: executing player pause command");
                    player.executePause();
                }
            }

            return isPlaying;
        }

        private PlayerTask(MediaPlayerImpl player, Runnable callback) {
            this.player = player;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Boolean isPlaying) {
            Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: onPostExecute: async task returned playing status = " + isPlaying);
            super.onPostExecute(isPlaying);

            if (player.listener != null) {
                Logger.logSilent("PLAYPAUSEBTN", "MediaPlayerImpl: executePauseCmd: invoke callback onPlaybackStateChange");
                player.listener.onStateChanged(isPlaying);
            }

            // Back on the main thread, the media session callback can now be set if the background
            // call could not set it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.registerMediaSessionCallback();
            }

            // The callback runs after the listener has been told, as in previous() restarting the
            // first track once the pause is done.
            if (callback != null) {
                callback.run();
            }

            // Publishes metadata and playback state for the new state.
            player.refreshMediaInfo();
        }
    }

    /**
     * Handles headset plug events and the app-closing local broadcast; its two flags track the two
     * registrations, which go through different managers.
     */
    private class PlayerReceiver extends BroadcastReceiver {

        private MediaPlayerImpl player;

        public boolean headsetRegistered, appClosingRegistered;

        /**
         * Starts false; a headset already plugged in is learned from the sticky plug broadcast on
         * registration, and only a plugged-to-unplugged change pauses.
         */
        private boolean headsetPlugged;

        public PlayerReceiver(MediaPlayerImpl player) {
            this.player = player;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // In this extra 0 means unplugged and 1 plugged; a missing extra counts as
                // unplugged.
                int state = intent.getIntExtra("state", 0);
                if (headsetPlugged && state == 0) {
                    headsetPlugged = false;

                    if (player.isPlaying()) {
                        player.pause();
                    }
                } else if (!headsetPlugged && state == 1) {
                    headsetPlugged = true;
                }
            } else if ("eu.jalvirix.dailycompanion.APP_CLOSING_BROADCAST".equals(action)) {
                // Unregisters itself first, then releases the player and abandons audio focus
                // through setInBackground.
                player.unregisterAppClosingReceiver();
                player.setInBackground(true);
            }
        }
    }

    /**
     * Turns media key intents into player commands; it is registered on the local broadcast
     * manager, where MediaSessionCallback rebroadcasts session key events.
     */
    private static class LocalMediaButtonReceiver extends BroadcastReceiver {

        public boolean registered;

        private MediaPlayerImpl player;

        public LocalMediaButtonReceiver(MediaPlayerImpl player) {
            this.player = player;
        }

        public void onReceive(Context context, Intent intent) {
            if ((Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))) {

                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so a press and its release count once.
                if(KeyEvent.ACTION_DOWN == event.getAction()) {
                    // Next is an explicit skip, so repeat mode 1 advances. Play and pause check
                    // the current state first; any other key, play-pause included, is only logged.
                    switch(event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            player.skipToNext(true);
                            Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "SESSION KEYCODE_MEDIA_NEXT");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            player.previous();
                            Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "SESSION KEYCODE_MEDIA_PREVIOUS");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "SESSION KEYCODE_MEDIA_PAUSE");
                            if (player.isPlaying()) {
                                Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "***  player was playing -> pausing");
                                player.pause();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "SESSION KEYCODE_MEDIA_PLAY");
                            if (!player.isPlaying()) {
                                Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "***  player was paused -> start playing");
                                player.play();
                            }
                            break;
                        default:
                            Logger.logSilent(LocalMediaButtonReceiver.class.getName(), "SESSION KEYCODE_MEDIA_....  code:" + event.getKeyCode());
                            break;
                    } // END switch()
                } // END if
            } // END if
        }
    }

    /**
     * Bridges the MediaSession to LocalMediaButtonReceiver through local broadcasts.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class MediaSessionCallback extends MediaSession.Callback {
        /**
         * Whether this callback is set on the current session; release clears it so a new session
         * gets it set again.
         */
        private boolean registered;

        private LocalBroadcastManager broadcastManager;

        private MediaSessionCallback(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        public boolean onMediaButtonEvent(@NonNull Intent mediaButtonEvent) {
            // Returning true tells the session the event was handled, so its default media-button
            // handling does not run.
            broadcastManager.sendBroadcast(mediaButtonEvent);
            return true;
        }

        @Override
        public void onCommand(String command, Bundle args, ResultReceiver cb) {
            Logger.logSilent("MediaSessionListener", "received command: " + command);
            // MediaController sent a command!
        }

        @Override
        public void onCustomAction(String action, Bundle args) {
            Logger.logSilent("MediaSessionListener", "received custom action: " + action);
        }
    }
}
