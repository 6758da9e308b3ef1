/*
 * Drives the phone-music screen end to end under Robolectric. Most tests start the main activity,
 * open the Multimedia section and grant storage read access, then tap buttons and rows and check
 * labels, button icons, stored preferences and the player's state. setUp resets the player and
 * preference singletons and writes three silent WAV files and one PNG cover into the app's Music
 * folder. It registers those files with their tags and durations and builds a two-song playlist.
 * tearDown sends the app's closing broadcast so the player can save and release before the host
 * closes, and the private helpers read the library's tabs and rows and the player's labels and
 * icons.
 */
package eu.jalvirix.dailycompanion.sections.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvera.businessup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.io.IOException;

import app.AppConstants;
import app.log.AppPreferences;
import app.music.query.MediaPlayerImpl;
import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import mediastore.MediaStoreStandIn;

/** Phone music from the home screen's Multimedia button: browsing, the player, media keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class PhoneMusicTest {
    private AppHost host;
    private MainActivity main;
    private MediaStoreStandIn media;
    /**
     * The PNG cover shared by Alpha and Bravo; Charlie is registered without one, which is why the
     * player test expects the no_cover drawable on Charlie.
     */
    private File cover;

    @Before
    public void setUp() throws Exception {
        // The player and preference singletons are forgotten before the host starts so no queue,
        // position or stored value from an earlier test leaks into this one.
        AppHost.forget(MediaPlayerImpl.class, "instance");
        AppHost.forget(AppPreferences.class, "instance");
        host = new AppHost();
        media = MediaStoreStandIn.register();
        File dir = host.app.getExternalFilesDir("Music");
        cover = new File(dir, "first.png");
        // A 64×64 PNG is written so the cover view has a real image to decode for the songs that
        // point at it.
        Files.write(cover.toPath(), AppHost.image(64, 64, 0xff2e7d32, Bitmap.CompressFormat.PNG));
        // Arguments run file, title, artist, album, cover, genre, duration in ms. 185000 ms is
        // 3:05, 200000 is 3:20 and 150000 is 2:30, the end-time labels the tests assert.
        long alpha = media.add(song(dir, "alpha.wav"), "Alpha", "Ann", "First", cover, "Rock", 185000);
        long bravo = media.add(song(dir, "bravo.wav"), "Bravo", "Ann", "First", cover, "Rock", 200000);
        long charlie = media.add(song(dir, "charlie.wav"), "Charlie", "Bob", "Second", null, "Jazz", 150000);
        // The playlist lists Charlie before Alpha, and the library test expects its members in
        // exactly that order.
        media.addPlaylist("Drive", charlie, alpha);
    }

    @After
    public void tearDown() {
        appEnds();
    }

    /** The app ends as MainActivity ends it: the player saves and lets go; the activities and stand-ins stop. */
    private void appEnds() {
        // The app's own closing action is broadcast locally, and the short idle lets its receivers
        // run before the host is closed.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("eu.jalvirix.dailycompanion.APP_CLOSING_BROADCAST"));
        host.idle(100);
        host.close();
    }

    /** A short silent WAV file. */
    private static File song(File dir, String name) throws IOException {
        // A 44-byte WAV header followed by 800 zero bytes of data.
        byte[] wav = new byte[44 + 800];
        // Only the chunk tags are filled in, at the standard header offsets: RIFF at 0, WAVEfmt at
        // 8 and data at 36. The size and format fields stay zero.
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        return Files.write(new File(dir, name).toPath(), wav).toFile();
    }

    private void openMusic() {
        main = host.startMain();
        // openMusic does not answer the storage request; a test calls grantStorage afterwards, or
        // answers the request itself, while main is set.
        host.click(R.id.btnMultimedia);
    }

    private void grantStorage() {
        // The latest request must carry code 11378 and ask for READ_EXTERNAL_STORAGE first.
        // Otherwise the result delivered below would not match what the activity asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(11378, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant goes to the shadow app first, so permission checks pass, and only then is the
        // result reported to the activity with the same code and permissions.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(11378, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The idle gives the library time to load after the grant.
        host.idle(500);
    }

    private ViewPager library() {
        return host.shown().getView().findViewById(R.id.pager);
    }

    /** The list of the page the library shows. */
    private ListView page() {
        // The library's pages are child fragments of the shown tabbed section. The visible one is
        // the fragment whose pageId argument equals the pager's current item, and the method fails
        // if none matches.
        TabbedSectionFragment tabs = (TabbedSectionFragment) host.shown();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("pageId") == library().getCurrentItem()) return f.getView().findViewById(R.id.listView);
        }
        throw new AssertionError("no page shown");
    }

    private String rows() {
        ListView list = page();
        StringBuilder rows = new StringBuilder();
        // Only rows currently laid out as children are read, which covers every row of these short
        // lists.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(rows.length() > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText());
        }
        return rows.toString();
    }

    private void tapTab(int tab) {
        // The tab strip is the first child of the tabs view, with tabs counted from 0 left to
        // right: 0 Artists, 1 Genre, 2 Albums, 3 Playlists, 4 Songs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        host.click(strip.getChildAt(tab));
    }

    @Test
    public void libraryBrowsesEachCategoryAndOpensItsMembers() throws Exception {
        openMusic();
        grantStorage();
        host.click(R.id.btnDeviceFolder);
        assertEquals("Artists, Genre, Albums, Playlists, Songs", tabTitles());
        assertEquals("Play all, Ann, Bob", rows());
        // Opening an artist adds a Back row, lists only that artist's songs and shows the artist
        // as the filter label; Back restores the top list.
        host.tapRow(page(), "Ann");
        assertEquals("< Back, Play all, Alpha, Bravo", rows());
        assertEquals("Ann", host.text(R.id.filterTextView));
        host.save(new File("target/screens"), "music-library");
        host.tapRow(page(), "< Back");
        assertEquals("Play all, Ann, Bob", rows());

        // The three arrays are indexed by tab minus 1 for Genre, Albums, Playlists and Songs. A
        // null entry means the tab is only listed and nothing is opened, as for Songs.
        String[] top = {"Play all, Jazz, Rock", "Play all, First, Second", "Play all, Drive", "Play all, Alpha, Bravo, Charlie"};
        String[] open = {"Jazz", "Second", "Drive", null};
        String[] members = {"< Back, Play all, Charlie", "< Back, Play all, Charlie", "< Back, Play all, Charlie, Alpha", null};
        // Each opened tab is left on its member list. For tab 3, Drive opens as Charlie then
        // Alpha.
        for (int tab = 1; tab <= 4; tab++) {
            tapTab(tab);
            assertEquals(top[tab - 1], rows());
            if (open[tab - 1] != null) {
                host.tapRow(page(), open[tab - 1]);
                assertEquals(members[tab - 1], rows());
            }
        }
        // a song of a playlist plays; the player shows it and steps through the playlist's songs
        tapTab(3);
        // Returning to Playlists shows Drive's members again, because the page kept the playlist
        // opened in the loop; that is why the Alpha row exists here.
        host.tapRow(page(), "Alpha");
        AppPreferences prefs = AppPreferences.getInstance(host.app);
        // The browsing context behind the queue is stored as the PLAYLIST category's ordinal and
        // the filter id as a string.
        assertEquals(AppConstants.MediaCategory.PLAYLIST.ordinal(), prefs.getInt(AppConstants.browsingLoadTypeKey, -1));
        assertEquals("1", prefs.getString(AppConstants.browsingFilterIdKey, null));
        host.click(R.id.imBtn_back);
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertEquals(R.drawable.btn_media_pause_bg, icon(R.id.btnMediaPlay));
        // Alpha is Drive's last entry, so Next landing on Charlie shows the queue holds the
        // playlist's songs rather than the whole library, where Bravo would follow Alpha.
        host.click(R.id.btnMediaNext);
        assertEquals("Charlie / Bob / Second / 2:30", shown());
    }

    private String tabTitles() {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.append(i > 0 ? ", " : "").append(((TextView) strip.getChildAt(i)).getText());
        }
        return titles.toString();
    }

    private int icon(int id) {
        // A button's icon is identified by the resource id the drawable shadow recorded when the
        // drawable was created.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String shown() {
        // The player's labels joined as title / artist / album / end time, e.g. "Alpha / Ann /
        // First / 3:05".
        return host.text(R.id.songLabel) + " / " + host.text(R.id.artistLabel) + " / " + host.text(R.id.albumLabel) + " / " + host.text(R.id.songEndTimeLabel);
    }

    private void seekTo(int seconds) {
        SeekBar bar = main.findViewById(R.id.songTimeSeeker);
        // A user drag is replayed through the bar's own listener: start tracking, set the
        // progress, stop tracking. Progress is in seconds, so seekTo(90) gives a position of 90000
        // ms.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(seconds);
        listener.onStopTrackingTouch(bar);
        host.idle(300);
    }

    @Test
    public void playerPlaysPausesStepsSeeksShufflesAndRepeats() throws Exception {
        openMusic();
        grantStorage();
        assertEquals("Alpha / Ann / First / 3:05", shown());
        // Before Play is pressed the first song is already loaded but idle. Its cover is not
        // no_cover because Alpha carries the PNG.
        assertEquals(R.drawable.btn_media_play_bg, icon(R.id.btnMediaPlay));
        assertNotEquals(R.drawable.no_cover, icon(R.id.coverImage));

        host.click(R.id.btnMediaPlay);
        MediaPlayerImpl player = MediaPlayerImpl.getInstance(host.app);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_media_pause_bg, icon(R.id.btnMediaPlay));
        // About 1.2 s of playback moves the elapsed label to 0:01.
        host.idle(1200);
        assertEquals("0:01", host.text(R.id.songInitTimeLabel));
        host.click(R.id.btnMediaPlay);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_media_play_bg, icon(R.id.btnMediaPlay));

        // Seeking while paused still moves the position: 90 s becomes 90000 ms and the label shows
        // 1:30.
        seekTo(90);
        assertEquals(90000, player.getPosition());
        assertEquals("1:30", host.text(R.id.songInitTimeLabel));

        // next plays the next song; previous within its first 4 s goes back a song
        host.click(R.id.btnMediaNext);
        assertEquals("Bravo / Ann / First / 3:20", shown());
        assertTrue(player.isPlaying());
        host.click(R.id.btnMediaNext);
        assertEquals("Charlie / Bob / Second / 2:30", shown());
        assertEquals(R.drawable.no_cover, icon(R.id.coverImage));
        // Previous is pressed right after Next, well within the first 4 s of Bravo, so it goes
        // back a song instead of restarting Charlie.
        host.click(R.id.btnMediaPrev);
        assertEquals("Bravo / Ann / First / 3:20", shown());

        // shuffle keeps the song playing and plays the others in another order, then the given one again
        host.click(R.id.btnMediaAudioShuffle);
        assertEquals(R.drawable.btn_media_shuffle_bg, icon(R.id.btnMediaAudioShuffle));
        assertEquals("Bravo / Ann / First / 3:20", shown());
        // With shuffle on, two Nexts from Bravo must reach Alpha and Charlie in either order, so
        // the titles are compared as a set.
        java.util.Set<String> heard = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            host.click(R.id.btnMediaNext);
            heard.add(host.text(R.id.songLabel));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Alpha", "Charlie")), heard);
        host.click(R.id.btnMediaAudioShuffle);
        assertEquals(R.drawable.btn_media_shuffle_off_bg, icon(R.id.btnMediaAudioShuffle));

        // repeat: off, one, all, off
        host.click(R.id.btnMediaLoop);
        assertEquals(R.drawable.btn_media_repeat_1_bg, icon(R.id.btnMediaLoop));
        assertEquals(1, player.getRepeatMode());
        host.click(R.id.btnMediaLoop);
        assertEquals(R.drawable.btn_media_repeat_bg, icon(R.id.btnMediaLoop));
        host.click(R.id.btnMediaLoop);
        assertEquals(R.drawable.btn_media_repeat_off_bg, icon(R.id.btnMediaLoop));
        host.save(new File("target/screens"), "music-player");
    }

    @Test
    public void lastSongAndPositionAreKeptForTheNextRun() throws Exception {
        openMusic();
        grantStorage();
        // Next moves to Bravo, which is queue index 1, before seeking to 60 s and pressing Play.
        host.click(R.id.btnMediaNext);
        seekTo(60);
        host.click(R.id.btnMediaPlay);
        AppPreferences prefs = AppPreferences.getInstance(host.app);
        assertEquals(1, prefs.getInt("LAST_SONG_INDEX", -1));
        int position = prefs.getInt("LAST_SONG_POS", -1);
        // The saved position must be 60000 ms or a little more, which allows for the playback that
        // may run before it is saved.
        assertTrue(String.valueOf(position), position >= 60000 && position < 61000);

        // the user leaves the app from the home screen; the next run opens the music on the same song and position
        host.click(R.id.imBtn_home);
        main.onBackPressed();
        host.idle(100);
        host.dialog("EXIT_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.idle(100);
        assertNull(host.top());
        host.close();
        // Only the player singleton is forgotten here, unlike setUp, so the new run opens on the
        // stored song and position.
        AppHost.forget(MediaPlayerImpl.class, "instance");
        host = new AppHost();
        openMusic();
        assertEquals("Bravo / Ann / First / 3:20", shown());
        assertEquals("1:00", host.text(R.id.songInitTimeLabel));
        assertEquals(position, MediaPlayerImpl.getInstance(host.app).getPosition());
    }

    @Test
    public void mediaKeysPlayAndPause() {
        openMusic();
        grantStorage();
        MediaPlayerImpl player = MediaPlayerImpl.getInstance(host.app);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_media_pause_bg, icon(R.id.btnMediaPlay));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_media_play_bg, icon(R.id.btnMediaPlay));
    }

    /** A media key pressed and released, as the system hands it to the app's media button receiver. */
    private void mediaKey(int code) {
        // A media key is sent as two ordered ACTION_MEDIA_BUTTON broadcasts, down then up, each
        // followed by an idle so the receiver can act.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), null);
            host.idle(400);
        }
    }

    @Test
    public void theEndOfTheQueueAndPreviousFollowTheRepeatMode() throws Exception {
        openMusic();
        grantStorage();
        MediaPlayerImpl player = MediaPlayerImpl.getInstance(host.app);
        // repeat off: after the last song the first is ready, not playing
        host.click(R.id.btnMediaNext);
        host.click(R.id.btnMediaNext);
        seekTo(149);
        host.idle(1500);
        // With repeat off, the queue goes back to Alpha but leaves it stopped.
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertFalse(player.isPlaying());
        // repeat one: the song plays again
        host.click(R.id.btnMediaLoop);
        host.click(R.id.btnMediaPlay);
        // Alpha is 185 s long, so seeking to 184 s lets it end within the idle. Repeat-one
        // restarts it, and the position falls back under 2 s.
        seekTo(184);
        host.idle(1500);
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertTrue(player.isPlaying());
        assertTrue(player.getPosition() < 2000);
        // repeat all: previous from the first song goes to the last, and after the last the first plays
        host.click(R.id.btnMediaLoop);
        host.click(R.id.btnMediaPrev);
        assertEquals("Charlie / Bob / Second / 2:30", shown());
        seekTo(149);
        host.idle(1500);
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertTrue(player.isPlaying());
        // later than 4 s into a song, previous starts it over
        seekTo(10);
        host.click(R.id.btnMediaPrev);
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertTrue(player.getPosition() < 2000);
        // repeat off: previous on the first song stays there
        host.click(R.id.btnMediaLoop);
        host.click(R.id.btnMediaPrev);
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertTrue(player.getPosition() < 2000);
    }

    @Test
    public void damagedSongsAreReportedAndSkippedAndMissingTagsShowAsUnknown() throws Exception {
        File dir = host.app.getExternalFilesDir("Music");
        // Preparing bravo.wav's path is made to throw an IOException, so stepping onto Bravo
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(dir, "bravo.wav").getAbsolutePath()), new IOException("damaged"));
        // Zulu carries "<unknown>" tags, which the player must show as Unknown artist and Unknown
        // album. Its 60000 ms appears as 1:00.
        media.add(song(dir, "zulu.wav"), "Zulu", "<unknown>", "<unknown>", null, "<unknown>", 60000);
        openMusic();
        grantStorage();
        host.click(R.id.btnMediaNext);
        // The failure shows a toast made of the error string, a space and the file's absolute
        // path, and the queue moves on to Charlie.
        assertEquals(main.getString(R.string.multimedia_error_loading_song) + " " + new File(dir, "bravo.wav").getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals("Charlie / Bob / Second / 2:30", shown());
        host.click(R.id.btnMediaNext);
        assertEquals("Zulu / Unknown artist / Unknown album / 1:00", shown());
    }

    @Test
    public void aCallOrUnpluggedHeadphonesPauseTheMusic() {
        openMusic();
        grantStorage();
        MediaPlayerImpl player = MediaPlayerImpl.getInstance(host.app);
        host.click(R.id.btnMediaPlay);
        // The listener of the last audio-focus request is called directly: a transient loss pauses
        // playback and a regained focus resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.idle(300);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.idle(300);
        assertTrue(player.isPlaying());

        // Headset events are sticky broadcasts with a "state" extra. State 1, plugged in, leaves
        // the music playing; state 0, unplugged, pauses it and shows the play icon again.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.idle(100);
        assertTrue(player.isPlaying());
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.idle(300);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_media_play_bg, icon(R.id.btnMediaPlay));
    }

    @Test
    public void storageIsAskedBeforeTheLibraryLoadsAndAskedAgainWhenRefused() {
        openMusic();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Until storage is granted no song is loaded, so the title label stays empty.
        assertEquals("", host.text(R.id.songLabel));
        main.onRequestPermissionsResult(11378, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        host.idle(400);
        // A refusal shows the permission_denied_msg toast filled with the permission's short name
        // and leaves Play disabled.
        assertEquals(main.getString(R.string.permission_denied_msg, "READ_EXTERNAL_STORAGE"), ShadowToast.getTextOfLatestToast());
        assertEquals("", host.text(R.id.songLabel));
        assertFalse(main.findViewById(R.id.btnMediaPlay).isEnabled());

        // Tapping the media button again makes a new request, a different object from the refused
        // one, which grantStorage then answers.
        host.click(R.id.mmMediaBtn);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        grantStorage();
        assertEquals("Alpha / Ann / First / 3:05", shown());
        assertTrue(main.findViewById(R.id.btnMediaPlay).isEnabled());
    }
}
