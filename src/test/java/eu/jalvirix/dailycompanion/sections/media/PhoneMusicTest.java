package eu.jalvirix.dailycompanion.sections.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.log.AppPreferences;
import app.music.query.MediaPlayerImpl;
import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import mediastore.MediaStoreStandIn;

/** Phone music from the home screen's Multimedia button: browsing, the player, media keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class PhoneMusicTest {
    private AppHost host;
    private MainActivity main;
    private MediaStoreStandIn media;
    private File cover;

    @Before
    public void setUp() throws Exception {
        forget(MediaPlayerImpl.class, "instance");
        forget(AppPreferences.class, "instance");
        host = new AppHost();
        media = MediaStoreStandIn.register();
        File dir = host.app.getExternalFilesDir("Music");
        cover = new File(dir, "first.png");
        try (FileOutputStream png = new FileOutputStream(cover)) {
            Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            art.eraseColor(0xff2e7d32);
            art.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        long alpha = media.add(song(dir, "alpha.wav"), "Alpha", "Ann", "First", cover, "Rock", 185000);
        long bravo = media.add(song(dir, "bravo.wav"), "Bravo", "Ann", "First", cover, "Rock", 200000);
        long charlie = media.add(song(dir, "charlie.wav"), "Charlie", "Bob", "Second", null, "Jazz", 150000);
        media.addPlaylist("Drive", charlie, alpha);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("eu.jalvirix.dailycompanion.APP_CLOSING_BROADCAST"));
        host.close();
    }

    private static void forget(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A short silent WAV file. */
    private static File song(File dir, String name) throws IOException {
        File file = new File(dir, name);
        byte[] wav = new byte[44 + 800];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
        return file;
    }

    private void openMusic() {
        main = host.start(new Intent(host.app, MainActivity.class));
        host.idle(600);
        main.findViewById(R.id.btnMultimedia).performClick();
        host.idle(600);
    }

    private void grantStorage() {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(11378, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(11378, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle(1000);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void storagePermissionIsAskedThenTheLibraryLoads() throws Exception {
        openMusic();
        grantStorage();
        host.waitFor(() -> text(R.id.songLabel).length() > 0);
        host.save(new File("target/screens"), "music-player");
        assertEquals("Alpha", text(R.id.songLabel));
        assertEquals("Ann", text(R.id.artistLabel));
        assertEquals("First", text(R.id.albumLabel));
        main.findViewById(R.id.btnMediaPlay).performClick();
        host.idle(3000);
        assertTrue(MediaPlayerImpl.getInstance(host.app).isPlaying());
        host.save(new File("target/screens"), "music-playing");
    }
}
