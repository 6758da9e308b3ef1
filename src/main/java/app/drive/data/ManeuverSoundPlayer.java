/*
 * Plays maneuver feedback sounds through one shared static SoundPool. loadSounds must run before
 * playFeedback, because it builds the pool and maps keys 1 to 4 to the loaded samples that
 * playFeedback looks up.
 */
package app.drive.data;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dorvera.businessup.R;

import java.util.HashMap;

public class ManeuverSoundPlayer {

    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundIds;
    private static int badKey = 1;
    private static int goodKey = 2;
    private static int bonusKey = 3;
    private static int infoKey = 4;

    public static void loadSounds(Context context) {
        // Releasing the old pool lets repeated calls replace it rather than keep a second one.
        if (soundPool != null) soundPool.release();
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<>();
        soundIds.put(badKey, soundPool.load(context, R.raw.dse_bad_maneuver, 1));
        soundIds.put(goodKey, soundPool.load(context, R.raw.dse_good_maneuver, 1));
        soundIds.put(bonusKey, soundPool.load(context, R.raw.dse_bonus_maneuver, 1));
        soundIds.put(infoKey, soundPool.load(context, R.raw.dse_info_maneuver, 1));
    }

    public static void playFeedback(Context context, int soundNumber) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Plays at the music stream's current level, e.g. volume 6 of max 15 gives 0.4 on both
        // channels.
        float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // soundNumber must be one of the keys 1 to 4 stored by loadSounds.
        soundPool.play(soundIds.get(soundNumber), volume, volume, 1, 0, 1f);
    }
}
