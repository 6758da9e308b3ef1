/*
 * Drives the multimedia player screen, switching its views between the device's own music player,
 * a USB source and an AUX input, and keeping buttons, labels, cover art and seek bar in step with
 * whichever source is shown. The constructor picks the starting source and library sort order.
 * showIn then binds the views, draws the UI and wires the listeners, and connectPlayer registers
 * this object as the device player's callback. Two source fields are shared across the methods:
 * currentSource is the tab being shown, and mediaSource is the audio source last reported by
 * RadioManager. Clicks, seek drags and loader results are routed to either the MusicPicker or
 * RadioManager depending on currentSource. Seek bar progress is kept in seconds, while the device
 * player works in milliseconds.
 */
package eu.jalvirix.dailycompanion.sections.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.AppConstants;
import app.drive.data.BadgeInfo;
import app.storage.BroadcastSender;
import app.storage.Debouncer;
import app.radio.connection.RadioConnectionManager;
import app.music.query.MediaPlayerImpl;
import app.music.query.MusicListLoader;
import app.music.query.MusicPicker;
import app.music.query.PickerCallback;
import model.Header;
import model.Message2;
import model.SelectableItem;
import app.log.AppPreferences;
import app.log.Logger;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import eu.jalvirix.dailycompanion.sections.model.MultimediaSection;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;
import eu.jalvirix.dailycompanion.sections.multimedia.navigation.MultimediaTabsAdapter;
import eu.jalvirix.dailycompanion.widget.ScalableImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerView implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, PickerCallback,
		LoaderManager.LoaderCallbacks<List<SelectableItem>> {

	/**
	 * Owning section; it supplies the LoaderManager, the Activity used for UI-thread posts, and
	 * the loading indicator.
	 */
	private MultimediaSection section;
	private LoaderManager loaderManager;
	/**
	 * Device player; it stays null until connectPlayer runs, so most uses check for null first.
	 */
	private MusicPicker player;
	private Context context;
	private View playerLayout;
	private View buttonsPanel;
	private View selectedButton;
	/**
	 * Taken from sourceManager in the constructor; its isConnected() decides whether the play
	 * button also switches the audio source.
	 */
	private RadioConnectionManager usbSession;
	private RadioManager sourceManager;
	/**
	 * Library grouping read from preferences in the constructor and sent to the loader as its
	 * category.
	 */
	private AppConstants.MediaCategory sortOrder;

	/**
	 * Created lazily by getNoCoverDrawable and dropped again in cleanUp.
	 */
	private Drawable noCoverDrawable;
	/**
	 * Refreshed from sourceManager.isUsbPlugged() whenever the USB controls are enabled or the
	 * view is shown.
	 */
	private boolean usbAvailable;
	/**
	 * The source whose tab is on screen; the transport buttons, the seek bar and the USB callbacks
	 * pick their target by this value.
	 */
	private RadioManager.SourceType currentSource;
	/**
	 * Audio source last reported by RadioManager. USB progress, track and total-time updates are
	 * applied only when both this and currentSource are USB, and the device tab blanks its labels
	 * when the two differ.
	 */
	public RadioManager.SourceType mediaSource;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch.
	 */
	private boolean seeking = false;
	/**
	 * Handles the play, next, previous, repeat and shuffle buttons, sending each to the device
	 * player on the device tab or to RadioManager on any other tab.
	 */
	private View.OnClickListener mediaControlListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			// Both flags are 0 or 1: the first is 1 when the device tab is shown, the second when
			// the player exists and is prepared.
			int isMediaPlaying = (currentSource == RadioManager.SourceType.MEDIA) ? 1
					: 0;
			int isPlayerInitialized = (player != null) && (player.isPrepared()) ? 1 : 0;
			if (paramView.equals(btnMediaPlay)) {
				if ((isMediaPlaying != 0) && (player != null)) {
					Logger.logSilent("PLAYPAUSEBTN", "Clicked play/pause button");
					player.togglePlayPause();
				}
				// With a connected USB session, the button also asks RadioManager for a source. On
				// the device tab it reclaims the media source; on any other tab it first pauses a
				// playing device player, then requests USB and toggles USB playback.
				if (usbSession.isConnected()) {
					if (isMediaPlaying != 0) {
						sourceManager.requestMediaSource();
					} else {
						if ((player != null) && (player.isPlaying())) {
							player.pause();
						}
						sourceManager.requestUsbSource();
						if (sourceManager.isPlaying()) {
							sourceManager.mediaPause();
						} else {
							sourceManager.mediaPlay();
						}
					}
				}
			} else {
				if (paramView.equals(btnMediaNext)) {
					// Skipping needs a prepared player on the device tab, so an unprepared one
					// ignores the click. Playback resumes after the skip if it was paused.
					if ((isMediaPlaying != 0) && (isPlayerInitialized != 0)) {
						player.next();
						if (!player.isPlaying()) {
							player.play();
						}
					} else if (isMediaPlaying == 0) {
						sourceManager.mediaNext();
					}
				} else if (paramView.equals(btnMediaPrevious)) {
					if ((isMediaPlaying != 0) && (isPlayerInitialized != 0)) {
						player.previous();
						if (!player.isPlaying()) {
							player.play();
						}
					} else if (isMediaPlaying == 0) {
						sourceManager.mediaPrevious();
					}
				} else if (paramView.equals(btnMediaLoop)) {
					if ((isMediaPlaying != 0) && (isPlayerInitialized != 0)) {
						player.toggleRepeat();
						setSongTexts(player, player.getCurrentTrack());
					} else if (isMediaPlaying == 0) {
						toggleUsbRepeat();
					}
				} else if (paramView.equals(btnMediaShuffle)) {
					if ((isMediaPlaying != 0) && (isPlayerInitialized != 0)) {
						player.toggleShuffle();
					} else if (isMediaPlaying == 0) {
						toggleUsbShuffle();
					}
				}
			}
		}
	};
	private TextView songInitTimeLabel;
	private View btnMediaNext;
	private SeekBar songTimeSeeker;
	private TextView songEndTimeLabel;
	private TextView songLabel;
	private TextView artistLabel;
	private TextView albumLabel;
	private ScalableImageButton volumePlus;
	private ScalableImageButton volumeMinus;
	private ScalableImageButton volumeMute;
	private ImageView btnMediaPlay;
	private View btnMediaPrevious;
	private ImageView btnMediaLoop;
	private ImageView btnMediaShuffle;
	private View btnMediaAudioSettings;
	private View btnMediaDevice;
	private View btnMediaAux;
	private View btnMediaUsb;
	private View deviceFolder;
	private View usbFolder;
	private ImageView coverImage;
	private AppPreferences preferences;

	/**
	 * Stores collaborators and reads the saved sort order; no views are touched until showIn.
	 */
	public MediaPlayerView(MultimediaSection section, AppPreferences pref,
			RadioManager.SourceType source) {

		this.section = section;
		loaderManager = this.section.getLoaderManager();
		this.context = DailyApplication.getInstance();
		preferences = pref;
		// A stored value of -1 means no saved sort. Any other value is matched against category
		// ordinals; for example, 2 selects the category whose ordinal is 2, and a value that
		// matches none leaves ALL.
		int sort = preferences.getInt(
				AppConstants.browsingLoadTypeKey, -1);
		// A null source falls back to the device tab.
		currentSource = source == null ? RadioManager.SourceType.MEDIA : source;
		sortOrder = AppConstants.MediaCategory.ALL;
		if (sort != -1) {
			for (AppConstants.MediaCategory c : AppConstants.MediaCategory.categories) {
				if (c.ordinal() == sort) {
					sortOrder = c;
					break;
				}
			}
		}
		sourceManager = RadioManager.getInstance(context);
		usbSession = sourceManager.getMediaManager();
	}

	/**
	 * Source and volume buttons go to onClick, and transport buttons go to mediaControlListener.
	 * showIn calls this last because every view field must be bound first.
	 */
	private void setListeners() {
		btnMediaDevice.setOnClickListener(this);
		btnMediaAux.setOnClickListener(this);
		btnMediaUsb.setOnClickListener(this);
		btnMediaPlay.setOnClickListener(mediaControlListener);
		btnMediaNext.setOnClickListener(mediaControlListener);
		btnMediaPrevious.setOnClickListener(mediaControlListener);
		btnMediaShuffle.setOnClickListener(mediaControlListener);
		volumeMinus.setOnClickListener(this);
		volumePlus.setOnClickListener(this);
		volumeMute.setOnClickListener(this);
		btnMediaLoop.setOnClickListener(mediaControlListener);
		songTimeSeeker.setOnSeekBarChangeListener(this);
		deviceFolder.setOnClickListener(folderListener);
		usbFolder.setOnClickListener(folderListener);
		btnMediaAudioSettings.setOnClickListener(settingsListener);
	}

	/**
	 * In landscape, only the button panel and track details are hidden so the aux view can share
	 * the screen. Folder buttons become INVISIBLE, which keeps their space in the layout.
	 */
	private void showAuxView() {
		auxInView.setVisibility(View.VISIBLE);
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonsPanel.setVisibility(View.GONE);
			playerLayout.findViewById(R.id.track_details).setVisibility(
					View.GONE);
		} else {
			// In portrait the whole player layout is hidden: INVISIBLE keeps its space when the
			// landscape resource flag is true, and GONE frees it otherwise.
			playerLayout
					.setVisibility(context.getResources().getBoolean(
							R.bool.landscape) ? View.INVISIBLE : View.GONE);
		}
		deviceFolder.setVisibility(View.INVISIBLE);
		usbFolder.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reverses showAuxView for the current orientation; folder visibility is left to refreshUi.
	 */
	private void showPlayerView() {
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonsPanel.setVisibility(View.VISIBLE);
			playerLayout.findViewById(R.id.track_details).setVisibility(
					View.VISIBLE);
		} else {
			playerLayout.setVisibility(View.VISIBLE);
		}
		auxInView.setVisibility(View.GONE);
	}

	private void updateElapsedTime() {
		songInitTimeLabel.setText(formatTime(songTimeSeeker.getProgress()));
	}

	/**
	 * Redraws the screen for currentSource. It moves the selected state to that source's button
	 * and shows the matching folder button. It also broadcasts a help-layout change so help
	 * overlays can reset.
	 */
	private void refreshUi() {
		if (selectedButton != null) {
			selectedButton.setSelected(false);
		}
		Logger.logSilent("HELP", "Reset help");
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("ON_HELP_LAYOUT_CHANGED"));
		switch (currentSource) {
		case AUX:
			showAuxView();
			btnMediaAux.setSelected(true);
			selectedButton = btnMediaAux;
			break;
		case USB:
			// Removing the callback keeps device player events from overwriting the USB labels
			// while the USB tab is shown.
			if (player != null) {
				player.setCallback((PickerCallback) null);
			}
			showPlayerView();
			btnMediaUsb.setSelected(true);
			usbFolder.setVisibility(View.VISIBLE);
			deviceFolder.setVisibility(View.INVISIBLE);
			selectedButton = btnMediaUsb;
			bindUsbState();
			setUsbControlsEnabled(usbSession.isConnected());
			setRepeatIcon(sourceManager.getRepeatMode());
			// Shuffle icon codes are 3 for on and 4 for off.
			setShuffleIcon(sourceManager.isShuffleOn() ? 3 : 4);
			break;
		case MEDIA:
			// Re-registers this view as the player's callback and takes the player out of
			// background mode.
			if (player != null) {
				player.setCallback(this);
				player.setInBackground(false);
			}
			showPlayerView();
			btnMediaDevice.setSelected(true);
			deviceFolder.setVisibility(View.VISIBLE);
			usbFolder.setVisibility(View.INVISIBLE);
			selectedButton = btnMediaDevice;
			setControlsEnabled(player != null && player.isPrepared());
			// When the active audio source is not the device player, stale track text and times
			// are blanked to "--:--".
			if (currentSource != mediaSource) {
				artistLabel.setText("");
				albumLabel.setText("");
				songLabel.setText("");
				songInitTimeLabel.setText("--:--");
				songEndTimeLabel.setText("--:--");
			}
			break;
		}
	}

	/**
	 * Copies RadioManager's USB metadata, position, shuffle, repeat and play state into the views;
	 * null metadata clears the track area.
	 */
	private void bindUsbState() {
		Message2 info = sourceManager.getMediaMetadata();
		if (info != null) {
			bindSong(info);
		} else {
			bindSong((Message2) null);
		}
		// Track time arrives as "h:mm:ss"; for example, "0:01:30" sets the progress to 90.
		songTimeSeeker.setProgress(parseDuration(sourceManager.getMediaTrackTime()));
		updateElapsedTime();
		setShuffleIcon(sourceManager.isShuffleOn() ? 3 : 4);
		setRepeatMode(sourceManager.getRepeatMode());
		// While the device player is playing, the play button shows the play icon rather than the
		// USB state.
		boolean deviceIdle = player == null || !player.isPlaying();
		if (deviceIdle) {
			setPlayIcon(sourceManager.isPlaying());
		} else {
			setPlayIcon(false);
		}
	}

	@Override
	public void onClick(View view) {
		// Taps are dropped while Debouncer is not ready, and a tap on the already selected source
		// button does nothing. Volume buttons are never selectedButton, so they always pass and
		// also trigger refreshUi.
		if (Debouncer.isReady()) {
			if (!view.equals(selectedButton)) {
				if (view.equals(btnMediaAux)) {
					currentSource = RadioManager.SourceType.AUX;
					// Only AUX requests its source at once; USB and device taps just change the
					// tab shown.
					sourceManager.requestAuxSource();
				} else if (view.equals(btnMediaUsb)) {
					currentSource = RadioManager.SourceType.USB;
				} else if (view.equals(btnMediaDevice)) {
					currentSource = RadioManager.SourceType.MEDIA;
				} else if (view.equals(volumeMinus)) {
					Logger.logSilent("TAT", "Tap volume minus");
					sourceManager.setVolume(false);
				} else if (view.equals(volumePlus)) {
					Logger.logSilent("TAT", "Tap volume plus");
					sourceManager.setVolume(true);
				} else if (view.equals(volumeMute)) {
					Logger.logSilent("TAT", "Tap volume mute");
					sourceManager.muteOn();
				}
				refreshUi();
			}
		}
	}

	@Override
	public Loader<List<SelectableItem>> onCreateLoader(int id, Bundle args) {
		if (section != null) {
			section.showLoading();
		}
		if (id == 0) {
			MusicListLoader.Category category = (MusicListLoader.Category) args
					.getSerializable(AppConstants.browsingLoadTypeKey);
			String artist = args.getString(AppConstants.browsingFilterIdKey, null);
			// A missing "loadAll" flag defaults to true.
			boolean storeContent = args.getBoolean("loadAll", true);
			return new MusicListLoader(context, category, artist, storeContent);
		}
		return null;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs on programmatic changes as well, so the elapsed label follows both ticks and drags.
		updateElapsedTime();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// While the user drags, USB progress and onProgressTick stop moving the bar.
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is in seconds, while both seek targets take milliseconds; 95 becomes 95000. On
		// the AUX tab the drag has no effect.
		seeking = false;
		if ((player != null) && (currentSource == RadioManager.SourceType.MEDIA)) {
			player.selectPosition(seekBar.getProgress() * 1000);
		} else if (currentSource == RadioManager.SourceType.USB) {
			seekUsb(seekBar.getProgress() * 1000);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SelectableItem>> loader) {
	}

	/**
	 * Enables or disables every transport button and the seek bar together.
	 */
	private void setControlsEnabled(boolean status) {
		btnMediaPlay.setEnabled(status);
		btnMediaNext.setEnabled(status);
		btnMediaPrevious.setEnabled(status);
		btnMediaLoop.setEnabled(status);
		btnMediaShuffle.setEnabled(status);
		songTimeSeeker.setEnabled(status);
	}

	/**
	 * USB needs both the caller's permission and a plugged device; for example, true while
	 * unplugged still disables it. Transport controls follow only while the USB tab is shown.
	 */
	private void setUsbControlsEnabled(boolean status) {
		usbAvailable = sourceManager.isUsbPlugged();
		boolean shouldEnable = status && usbAvailable;
		btnMediaUsb.setEnabled(shouldEnable);
		usbFolder.setEnabled(shouldEnable);
		if (currentSource == RadioManager.SourceType.USB) {
			setControlsEnabled(shouldEnable);
		}
	}

	private void setVolumeControlsEnabled(boolean enabled) {
		volumeMinus.setEnabled(enabled);
		volumeMute.setEnabled(enabled);
		volumePlus.setEnabled(enabled);
	}

	/**
	 * Posts to the UI thread because callbacks may arrive off it; without an attached Activity the
	 * icon is left unchanged.
	 */
	private void setPlayIcon(final boolean playing) {
		Activity activity = section.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnMediaPlay.setImageResource(playing ? R.drawable.btn_media_pause_bg
							: R.drawable.btn_media_play_bg);
				}
			});
		}
	}

	private void toggleUsbShuffle() {
		sourceManager.mediaShuffle();
	}

	/**
	 * Only acts on the device tab, leaving USB and AUX views untouched.
	 */
	private void clearDeviceSong() {
		if (currentSource == RadioManager.SourceType.MEDIA) {
			bindSong((Message2) null);
			setPlayIcon(false);
			setControlsEnabled(false);
		}
	}

	/**
	 * Reuses one cached drawable; before it is handed out again, setCallback(null) detaches it
	 * from the view it was last drawn in.
	 */
	private Drawable getNoCoverDrawable() {
		if (noCoverDrawable == null) {
			noCoverDrawable = ContextCompat.getDrawable(context,
					R.drawable.no_cover);
		} else {
			noCoverDrawable.setCallback(null);
		}
		return noCoverDrawable;
	}

	/**
	 * Activating connects the device player. Deactivating only clears the device track display.
	 */
	public void setActive(boolean active) {
		if (active) {
			connectPlayer();
		} else {
			clearDeviceSong();
		}
	}

	public RadioManager.SourceType getCurrentSource() {
		return currentSource;
	}

	public void enableUsb() {
		setUsbControlsEnabled(true);
	}

	// Loader id 0 loads the track list; force queries it again
	public void loadLibrary(boolean force) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(AppConstants.browsingLoadTypeKey,
				BroadcastSender.toCategory(sortOrder));
		arguments.putString(AppConstants.browsingFilterIdKey,
				preferences.getString(AppConstants.browsingFilterIdKey, null));
		arguments.putBoolean("loadAll", true);
		if (force) {
			// restartLoader discards any existing loader 0 and queries again. initLoader reuses an
			// existing loader 0 with its old arguments, and only creates one when none exists.
			loaderManager.restartLoader(0, arguments, this);
		} else {
			loaderManager.initLoader(0, arguments, this);
		}
	}

	/**
	 * Attaches a BadgeInfo tag to each button. Label and description string ids, a flag and a
	 * position come mostly from integer resources.
	 */
	public void applyHelpTags() {
		Resources r = context.getResources();
		btnMediaPlay.setTag(new BadgeInfo(R.string.help_lbl_mm_media_play,
				0, false, 2));
		btnMediaNext.setTag(new BadgeInfo(R.string.help_lbl_mm_media_next,
				0, false, r.getInteger(R.integer.help_mm_next)));
		btnMediaPrevious.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_prev, 0, false,
				r.getInteger(R.integer.help_mm_prev)));
		btnMediaLoop.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_playmode_repeat,
				R.string.help_lbl_mm_media_playmode_repeat_desc, true,
				r.getInteger(R.integer.help_mm_playmode_repeat)));
		btnMediaShuffle.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_playmode_shuffle,
				R.string.help_lbl_mm_media_playmode_shuffle_desc, true,
				r.getInteger(R.integer.help_mm_playmode_shuffle)));
		btnMediaAudioSettings.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_audio_set, 0, false,
				r.getInteger(R.integer.help_mm_audio_settings)));
		btnMediaDevice.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_src_dev,
				R.string.help_lbl_mm_media_src_dev_desc, true,
				r.getInteger(R.integer.help_mm_src_dev)));
		btnMediaAux.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_src_aux,
				R.string.help_lbl_mm_media_src_aux_desc, true,
				r.getInteger(R.integer.help_mm_src_aux)));
		btnMediaUsb.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_src_usb,
				R.string.help_lbl_mm_media_src_usb_desc, true,
				r.getInteger(R.integer.help_mm_src_usb)));
		deviceFolder.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_src_dev_dir,
				R.string.help_lbl_mm_media_src_dev_dir_desc, true,
				r.getInteger(R.integer.help_mm_folder_dev)));
		usbFolder.setTag(new BadgeInfo(
				R.string.help_lbl_mm_media_src_usb_dir,
				R.string.help_lbl_mm_media_src_usb_dir_desc, true,
				r.getInteger(R.integer.help_mm_folder_usb)));
	}

	/**
	 * Applies RadioManager's repeat code only on the USB tab; codes outside 0 to 2 leave the icon
	 * as it is.
	 */
	public void setRepeatMode(int mode) {
		if (currentSource == RadioManager.SourceType.USB) {
			switch (mode) {
			case 0:
				setRepeatIcon(0);
				break;
			case 1:
				setRepeatIcon(1);
				break;
			case 2:
				setRepeatIcon(2);
				break;
			}
		}
	}

	/**
	 * Maps the boolean to shuffle code 3 or 4, and only on the USB tab.
	 */
	public void setShuffleMode(boolean enabled) {
		if (currentSource == RadioManager.SourceType.USB) {
			setShuffleIcon(enabled ? 3 : 4);
		}
	}

	private void toggleUsbRepeat() {
		sourceManager.toggleRepeat();
	}

	/**
	 * Entry point once a layout exists. It reads the current audio source and USB state, binds
	 * views, draws the UI for the source, then applies enablement and finally attaches listeners.
	 */
	public void showIn(View view, RadioManager.SourceType source,
			boolean sourceEnabled) {
		mediaSource = sourceManager.getAudioSource();
		usbAvailable = sourceManager.isUsbPlugged();
		bindViews(view);
		setVolumeControlsEnabled(sourceEnabled);
		// On tablets in portrait the three track labels shrink to 90 percent; unit 0 is raw
		// pixels, so 20px becomes 18px.
		if ((DailyApplication.tablet)
				&& (!context.getResources().getBoolean(R.bool.landscape))) {
			songLabel.setTextSize(0, (int) (songLabel.getTextSize() * 0.9F));
			artistLabel.setTextSize(0,
					(int) (artistLabel.getTextSize() * 0.9F));
			albumLabel.setTextSize(0, (int) (albumLabel.getTextSize() * 0.9F));
		}
		currentSource = source == null ? RadioManager.SourceType.MEDIA : source;
		refreshUi();
		// Runs after refreshUi so the enabled states it sets win over those refreshUi applied.
		setSourceEnabled(sourceEnabled);
		setListeners();
	}

	/**
	 * Moves an idle player out of background mode and releases the cached cover drawable.
	 */
	public void cleanUp() {
		Logger.logSilent(this, "cleanUpIfNecessary method called");
		if ((player != null) && (!player.isPlaying())) {
			player.setInBackground(false);
		}
		if (noCoverDrawable != null) {
			noCoverDrawable.setCallback((Drawable.Callback) null);
			noCoverDrawable = null;
		}
	}

	// Parses an "h:mm:ss" string into seconds
	private static int parseDuration(String mediaDuration) {
		// The string must hold two colons. An empty or null string, or one with no colon, yields
		// 0.
		if ((TextUtils.isEmpty(mediaDuration)) || (!mediaDuration.contains(":"))) {
			return 0;
		}
		int hours = Integer.valueOf(mediaDuration.substring(0,
				mediaDuration.indexOf(":")));
		mediaDuration = mediaDuration
				.substring(mediaDuration.indexOf(":") + 1);
		int minutes = Integer.valueOf(mediaDuration.substring(0,
				mediaDuration.indexOf(":")));
		int seconds = Integer.valueOf(mediaDuration
				.substring(mediaDuration.indexOf(":") + 1));
		// For example, "1:02:05" gives 1*3600 + 2*60 + 5 = 3725 seconds.
		return hours * 3600 + minutes * 60 + seconds;
	}

	/**
	 * Gets the device player and, on the device tab only, registers this view and copies its
	 * track, play state and repeat mode into the views. On other tabs it stops after clearing
	 * background mode.
	 */
	private void connectPlayer() {
		player = MediaPlayerImpl.getInstance(context);
		player.setInBackground(false);
		if (currentSource != RadioManager.SourceType.MEDIA) {
			return;
		}
		player.setCallback(this);
		bindSong(player.getCurrentTrack());
		setPlayIcon(player.isPlaying());
		setRepeatIcon(player.getRepeatMode());
		// The shuffle icon always starts as off here, whatever the player's own shuffle state.
		setShuffleIcon(4);
		// Restores the seek position, which bindSong reset to 0.
		onProgressTick();
		refreshUi();
		setControlsEnabled(true);
		deviceFolder.setEnabled(true);
	}

	/**
	 * Splits whole seconds into minutes and a zero-padded second field; for example, 125 gives
	 * "2:05" and 600 gives "10:00".
	 */
	private static String formatTime(int seconds) {
		int min = seconds / 60;
		int sec = seconds - min * 60;
		String timeDisplay;
		if (sec <= 9) {
			timeDisplay = min + ":0" + sec;
		} else {
			timeDisplay = min + ":" + sec;
		}
		return timeDisplay;
	}

	/**
	 * Ignored during a drag, or unless both the shown and active sources are USB.
	 */
	public void updateUsbProgress(String mediaSongTime) {
		if ((currentSource != RadioManager.SourceType.USB) || (seeking)
				|| (!currentSource.equals(mediaSource))) {
			return;
		}
		songTimeSeeker.setProgress(parseDuration(mediaSongTime));
		updateElapsedTime();
	}

	/**
	 * Unhooks the device player's callbacks so it no longer updates these views.
	 */
	public void releasePlayer() {
		Logger.logSilent(this, "releasePlayerUiResources method called");
		if (player != null) {
			player.setCallback((PickerCallback) null);
		}
		detachPlayer();
	}

	/**
	 * Re-registers only on the device tab, matching refreshUi.
	 */
	public void attachPlayer() {
		if ((player != null) && (currentSource == RadioManager.SourceType.MEDIA)) {
			player.setCallback(this);
		}
	}

	public void detachPlayer() {
		if (player != null) {
			player.setCallback((PickerCallback) null);
		}
	}

	/**
	 * Parses the same "h:mm:ss" format as parseDuration but has no empty-string guard, so callers
	 * must pass that format.
	 */
	public void onTotalTimeChanged(String mediaTotalTrackTime) {
		if ((currentSource != RadioManager.SourceType.USB)
				|| (!currentSource.equals(mediaSource))) {
			return;
		}
		Logger.logSilent(this, "mmcore onMediaTotalTrackTime Callback - mediaTotalTrackTime: " + mediaTotalTrackTime);

		int hours = Integer.valueOf(mediaTotalTrackTime.substring(0,
				mediaTotalTrackTime.indexOf(":")));
		mediaTotalTrackTime = mediaTotalTrackTime
				.substring(mediaTotalTrackTime.indexOf(":") + 1);
		int minutes = Integer.valueOf(mediaTotalTrackTime.substring(0,
				mediaTotalTrackTime.indexOf(":")));

		int seconds = Integer.valueOf(mediaTotalTrackTime
				.substring(mediaTotalTrackTime.indexOf(":") + 1));

		int duration = hours * 3600 + minutes * 60 + seconds;

		songTimeSeeker.setMax(duration);
		// The label shows the text after the first colon; for example, "0:03:25" sets the bar's
		// maximum to 205 and the label to "03:25".
		songEndTimeLabel.setText(mediaTotalTrackTime);
	}

	/**
	 * USB play state reaches the icon only on the USB tab.
	 */
	public void setUsbPlaying(boolean playing) {
		if (currentSource == RadioManager.SourceType.USB) {
			setPlayIcon(playing);
		}
	}

	// 0 = repeat off, 1 = repeat one, 2 = repeat all
	private void setRepeatIcon(int mode) {
		switch (mode) {
		case 0:
			btnMediaLoop
					.setImageResource(R.drawable.btn_media_repeat_off_bg);
			break;
		case 1:
			btnMediaLoop
					.setImageResource(R.drawable.btn_media_repeat_1_bg);
			break;
		case 2:
			btnMediaLoop.setImageResource(R.drawable.btn_media_repeat_bg);
			break;
		}
	}

	/**
	 * getPriority() serves as the track length in seconds: it sets the bar's maximum and the end
	 * label. The header's code is the album name and its text is a cover file path.
	 */
	private void bindSong(Message2 info) {
		if (info != null) {
			songTimeSeeker.setMax(info.getPriority());
			// Progress restarts at 0 for a new track; callers such as onTrackChanged restore it
			// afterwards.
			songTimeSeeker.setProgress(0);
			setSongTexts(player, info);
			Header album = info.getHeader();
			if (album != null) {
				String albumName = album.getCode();
				// Placeholder names containing "<unknown" or "< unknown", in any case, are
				// replaced by the localized unknown-album text.
				if ((albumName != null)
						&& (!albumName.toLowerCase().contains("< unknown"))
						&& (!albumName.toLowerCase().contains("<unknown"))) {
					albumLabel.setText(albumName);
				} else {
					albumLabel.setText(R.string.multimedia_unknown_album);
				}
				if (album.getText() != null) {
					Uri coverUri = Uri.fromFile(new File(album.getText()));
					coverImage.setImageURI(coverUri);
				} else {
					coverImage.setImageDrawable(getNoCoverDrawable());
				}
			} else {
				albumLabel.setText(R.string.multimedia_unknown_album);
				coverImage.setImageDrawable(getNoCoverDrawable());
			}
			songEndTimeLabel.setText(formatTime(info.getPriority()));
			updateElapsedTime();
		} else {
			// A null track blanks all text, zeroes the bar and shows the no-cover image.
			artistLabel.setText("");
			songLabel.setText("");
			albumLabel.setText("");
			songTimeSeeker.setMax(0);
			songTimeSeeker.setProgress(0);
			songInitTimeLabel.setText("--:--");
			songEndTimeLabel.setText("--:--");
			coverImage.setImageDrawable(getNoCoverDrawable());
		}
	}

	/**
	 * Volume, AUX, audio settings and, through setUsbControlsEnabled, USB all follow this single
	 * flag.
	 */
	public void setSourceEnabled(boolean enabled) {
		btnMediaAux.setEnabled(enabled);
		setVolumeControlsEnabled(enabled);
		btnMediaAudioSettings.setEnabled(enabled);
		setUsbControlsEnabled(enabled);
	}

	/**
	 * Looks up every view field from the inflated layout. It must run before any method that
	 * touches those fields, or they stay null.
	 */
	private void bindViews(View paramView) {
		playerLayout = paramView.findViewById(R.id.mediaPlayerLayout);
		buttonsPanel = playerLayout.findViewById(R.id.media_buttons_panel);
		songInitTimeLabel = ((TextView) playerLayout
				.findViewById(R.id.songInitTimeLabel));
		songEndTimeLabel = ((TextView) playerLayout
				.findViewById(R.id.songEndTimeLabel));

		songLabel = ((TextView) paramView.findViewById(R.id.songLabel));
		// setSelected(true) is what lets a TextView with marquee ellipsizing scroll long text.
		songLabel.setSelected(true);

		artistLabel = ((TextView) paramView.findViewById(R.id.artistLabel));
		artistLabel.setSelected(true);

		albumLabel = ((TextView) paramView.findViewById(R.id.albumLabel));
		albumLabel.setSelected(true);

		auxInView = paramView.findViewById(R.id.auxInView);
		btnMediaAudioSettings = paramView.findViewById(R.id.btnMediaAudioSettings);
		volumeMinus = ((ScalableImageButton) buttonsPanel
				.findViewById(R.id.volume_minus));
		volumePlus = ((ScalableImageButton) buttonsPanel
				.findViewById(R.id.volume_plus));
		volumeMute = ((ScalableImageButton) buttonsPanel
				.findViewById(R.id.volume_mute));
		songTimeSeeker = ((SeekBar) playerLayout
				.findViewById(R.id.songTimeSeeker));
		btnMediaPlay = ((ImageView) playerLayout
				.findViewById(R.id.btnMediaPlay));
		btnMediaNext = playerLayout.findViewById(R.id.btnMediaNext);
		btnMediaPrevious = playerLayout.findViewById(R.id.btnMediaPrev);
		btnMediaLoop = ((ImageView) playerLayout.findViewById(R.id.btnMediaLoop));
		btnMediaShuffle = ((ImageView) playerLayout
				.findViewById(R.id.btnMediaAudioShuffle));

		coverImage = (ImageView) paramView.findViewById(R.id.coverImage);
		btnMediaDevice = paramView.findViewById(R.id.btnMediaDevice);
		btnMediaAux = paramView.findViewById(R.id.btnMediaAux);
		btnMediaUsb = paramView.findViewById(R.id.btnMediaUsb);
		deviceFolder = paramView.findViewById(R.id.btnDeviceFolder);
		usbFolder = paramView.findViewById(R.id.btnUsbFolder);
	}

	// 3 = shuffle on, 4 = shuffle off
	private void setShuffleIcon(int mode) {
		// Codes other than 3 and 4 leave the icon unchanged.
		switch (mode) {
		case 3:
			btnMediaShuffle.setImageResource(R.drawable.btn_media_shuffle_bg);
			break;
		case 4:
			btnMediaShuffle
					.setImageResource(R.drawable.btn_media_shuffle_off_bg);
			break;
		}
	}

	/**
	 * A USB track change is drawn only when both the shown and active sources are USB.
	 */
	public void onUsbSongChanged(final Message2 info) {
		if ((currentSource != RadioManager.SourceType.USB) || (!currentSource.equals(mediaSource))) {
			return;
		}
		bindSong(info);
	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {
		// The picker's value is taken as a repeat code from 0 to 2. Other values leave the
		// icon unchanged.
		setRepeatIcon(repeatMode);
	}

	/**
	 * Records the new active source. If it differs from the shown tab, the tab follows it;
	 * switching to USB first enables the USB controls and pauses the device player.
	 */
	public void onSourceUpdated(RadioManager.SourceType src) {
		mediaSource = src;
		Logger.logSilent("MediaControllerWrapper", "USB_PLUGGING onMediaSrcUpdate - src:" + mediaSource);
		Logger.logSilent("MediaControllerWrapper", "USB_PLUGGING onMediaSrcUpdate before comparation - currentSection:" + currentSource);
		if (currentSource != mediaSource) {
			if (mediaSource == RadioManager.SourceType.USB) {
				enableUsb();
				if ((player != null) && (player.isPlaying())) {
					player.pause();
				}
			}
			currentSource = mediaSource;
			Logger.logSilent("MediaControllerWrapper", "USB_PLUGGING onMediaSrcUpdate after comparation - currentSection:" + currentSource);

			refreshUi();
		}
	}

	/**
	 * Milliseconds, as computed in onStopTrackingTouch.
	 */
	private void seekUsb(long position) {
		sourceManager.setMediaTrackTime(position);
	}

	private void setSongTexts(MusicPicker player, Message2 info) {
		// A track carries its artist as title and its song title as subtitle.
		String artist = info.getTitle();
		// The same case-insensitive "<unknown" check as the album, falling back to localized
		// unknown-artist and unknown-title text.
		if ((artist != null)
				&& (!artist.toLowerCase().contains("<unknown"))
				&& (!artist.toLowerCase().contains("< unknown"))) {
			artistLabel.setText(artist);
		} else {
			artistLabel.setText(R.string.multimedia_unknown_artist);
			Logger.logSilent(this, "Song artist not found");
		}
		String song = info.getSubtitle();
		if ((song != null)
				&& (!song.toLowerCase().contains("<unknown"))
				&& (!song.toLowerCase().contains("< unknown"))) {
			songLabel.setText(song);
		} else {
			songLabel.setText(R.string.multimedia_unknown_title);
			Logger.logSilent(this, "Song title not found");
		}
	}

	@Override
	public void onTrackChanged(final Message2 info) {
		// Posted to the view to reach the UI thread. onProgressTick then restores the position that
		// bindSong reset to 0.
		albumLabel.post(new Runnable() {
			@Override
			public void run() {
				bindSong(info);
				onProgressTick();
			}
		});
	}

	@Override
	public void onStateChanged(boolean playing) {
		setPlayIcon(playing);
	}

	@Override
	public void onShuffleModeChanged(int shuffleMode) {
		setShuffleIcon(shuffleMode);
	}

	@Override
	public void onProgressTick() {
		if (player != null) {
			// isPlaying here holds isPrepared(), so a paused but prepared track still updates.
			boolean isPlaying = player.isPrepared();
			if ((isPlaying) && (!seeking)) {
				songTimeSeeker.setProgress(player.getPosition() / 1000);
				updateElapsedTime();
			}
		}
	}

	@Override
	public void onError(final String message) {
		// Shows a short toast made of the localized load-error text and the message, separated by
		// a space; with no Activity nothing is shown.
		Activity activity = section.getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						context,
						String.format("%s %s", new Object[] {
								context.getString(R.string.multimedia_error_loading_song),
								message }), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<List<SelectableItem>> loader,
			List<SelectableItem> data) {
		if (section != null) {
			section.hideLoading();
		}
		if ((data != null) && (data.size() > 0)) {
			List<Message2> infos = toSongInfos(data);
			// player must already be set by connectPlayer.
			player.setTracks(infos);
		} else {
			clearDeviceSong();
		}
	}

	/**
	 * Each item's data must be a Message2; any other type throws ClassCastException at the cast.
	 */
	private List<Message2> toSongInfos(List<SelectableItem> items) {
		List<Message2> infos = new ArrayList<>(items.size());
		for (SelectableItem item : items) {
			Message2 info = (Message2) item.data;
			infos.add(info);
		}
		return infos;
	}

	/**
	 * Opens the audio settings screen through BroadcastSender.
	 */
	private View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BroadcastSender.openAudioSettings(context);
		}
	};
	private View auxInView;
	/**
	 * Opens the tabbed multimedia browser for the tapped folder. The USB-or-device choice is
	 * passed both in the static rbtMode field and as the "rbt_media" extra.
	 */
	private View.OnClickListener folderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isUsbFolder = v.equals(usbFolder);
			MultimediaTabsAdapter.rbtMode = isUsbFolder;
			Bundle startArgs = new Bundle();
			startArgs.putBoolean("rbt_media", isUsbFolder);
			BroadcastSender.openSection(context, TabbedSectionFragment.class,
					TabbedSectionFragment.createArgumentsWithExtras(
							1,
							MultimediaTabsAdapter.class.getCanonicalName(),
							startArgs), BaseActivity.FrameType.ONLY_BACK);
		}
	};
}
