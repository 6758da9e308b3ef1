/*
 * Drives the radio part of the Multimedia section under Robolectric against the radio that the
 * host registers and answers for. Tests tap buttons, drag seek bars and long-press preset slots.
 * They then wait until the values the radio received (frequency, preset, volume, equalizer,
 * balance, loudness, source, playback state) and the labels on screen agree. openRadio must run
 * first: it waits for RadioManager to report a connected, initialised radio on the RADIO source,
 * then opens the section on FM 98.50 MHz. setUp clears the remembered Multimedia tab and tearDown
 * waits until RadioManager is no longer initialised, because that singleton lives across tests.
 */
package eu.jalvirix.dailycompanion.sections.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvera.businessup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.storage.BroadcastSender;
import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.sections.multimedia.presets.PresetFragment;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;
import eu.jalvirix.dailycompanion.sections.settings.AudioSettingsFragment;
import eu.jalvirix.dailycompanion.widget.PresetContainerLayout;

/** The radio's jobs from the home screen's Multimedia button, the radio stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RadioScreenTest {
    /**
     * Screenshots from these tests are saved under target/radio.
     */
    private static final File SCREENS = new File("target/radio");
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // as in a new process, no Multimedia tab is remembered from an earlier test's app
        BroadcastSender.clearSelectedTab();
    }

    @After
    public void tearDown() {
        host.close();
        // the next test's radio finds the app as a new link would: the last one told gone
        host.waitFor(() -> !RadioManager.getInstance(host.app).isInitialized());
    }

    /** The app started with the radio connected, on the Multimedia section's radio tab (FM 98.50, ROCK FM). */
    private void openRadio() throws Exception {
        host.registerRadio();
        main = host.startMain();
        // the radio's state heard before the section opens (the radio manager outlives a test's app
        // as it outlives a link)
        RadioManager radio = RadioManager.getInstance(host.app);
        host.waitFor(() -> radio.getMediaManager().isRadioConnected() && radio.isInitialized() && radio.getAudioSource() == RadioManager.SourceType.RADIO);
        host.click(R.id.btnMultimedia);
        // The section counts as ready only when the frequency label reads 98.50 MHz and the
        // frequency bar is enabled.
        host.waitFor(() -> host.text(R.id.stationFreq).equals("98.50 MHz") && main.findViewById(R.id.freqSeekBar).isEnabled());
        assertTrue(main.findViewById(R.id.freqSeekBar).isShown());
        // the app takes one navigation tap each 500 ms
        host.idle(500);
    }

    /** The user drags the seek bar's thumb to {@code progress} and lets go. */
    private void drag(SeekBar bar, int progress) {
        // The track width excludes padding. The target x sits half a step before the wanted
        // progress: for example, a 400 px track with max 200 and progress 11 gives ceil(400 × 10.5
        // / 200) = 21 px past the left padding.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        host.drag(bar, bar.getPaddingLeft() + (float) Math.ceil(width * (progress - 0.5f) / bar.getMax()));
    }

    @Test
    public void tuneBySeekBarSeekAndBand() throws Exception {
        openRadio();
        SeekBar bar = main.findViewById(R.id.freqSeekBar);
        // the thumb let go one step past 88.00 MHz: the radio tunes there and the thumb stays
        drag(bar, 11);
        assertEquals(11, bar.getProgress());
        host.waitFor(() -> host.radio.value("amfmFrequency") == 88050);
        host.idle(200);
        assertEquals("88.05 MHz", host.text(R.id.stationFreq));
        assertEquals(11, bar.getProgress());

        // Seeking up from 88.05 finds RADIO 1 at 88.10 MHz. Seeking down from there lands on SPORT
        // at 105.20 MHz, above the start, so the seek wraps past the band's lower end.
        host.click(R.id.nextFreqBtn);
        host.waitFor(() -> host.text(R.id.stationlabel).equals("RADIO 1"));
        assertEquals("88.10 MHz", host.text(R.id.stationFreq));
        host.click(R.id.prevFreqBtn);
        host.waitFor(() -> host.text(R.id.stationlabel).equals("SPORT"));
        assertEquals("105.20 MHz", host.text(R.id.stationFreq));

        // The band button cycles FM, AM (594 kHz), DAB and back to FM. DAB shows the station's
        // text where the frequency would be, and FM returns on the last station tuned, 105.20 MHz.
        host.click(R.id.stationBtn);
        host.waitFor(() -> host.text(R.id.stationFreq).equals("594 kHz"));
        host.click(R.id.stationBtn);
        host.waitFor(() -> host.text(R.id.stationlabel).equals("DAB ONE"));
        assertEquals("Pop music", host.text(R.id.stationFreq));
        host.waitFor(() -> host.visibleText().contains("Now: the morning show"));
        host.save(SCREENS, "01-dab");
        host.click(R.id.stationBtn);
        host.waitFor(() -> host.text(R.id.stationFreq).equals("105.20 MHz"));
    }

    @Test
    public void stationListOfTheBandPlaysTheTappedStation() throws Exception {
        openRadio();
        host.click(R.id.stationListBtn);
        ListView list = main.findViewById(R.id.listView);
        // The list fills asynchronously, and the FM band is expected to hold six stations.
        host.waitFor(() -> list.getCount() == 6);
        host.idle(100);
        host.save(SCREENS, "02-stations");
        assertEquals("FM stations", host.text(R.id.radioStationListTitle));
        int jazz = -1;
        // JAZZ is found by the station name of each item, and its row is clicked as the list would
        // click it. The radio must then tune to 101800 kHz.
        for (int i = 0; i < list.getCount(); i++) if (((app.drive.data.RadioStation) list.getItemAtPosition(i)).name.equals("JAZZ")) jazz = i;
        list.performItemClick(list.getChildAt(jazz), jazz, jazz);
        host.waitFor(() -> host.radio.value("amfmFrequency") == 101800);
    }

    @Test
    public void presetsStoreTheStationOnLongPressAndTune() throws Exception {
        openRadio();
        host.click(R.id.favStationBtn);
        assertTrue(host.shown() instanceof PresetFragment);
        // Loaded slots show their stored station, e.g. A3 at 94.7 MHz, while an empty slot shows
        // "+".
        host.waitFor(() -> label(slot("A3")).equals("94.7 MHz"));
        assertEquals("+", label(slot("A4")));

        // A long press on empty slot A4 opens the add dialog, and its second button stores the
        // tuned 98.5 MHz as the radio's preset 4.
        slot("A4").performLongClick();
        host.idle(100);
        DialogFragment dialog = host.dialog("ADD_PRESET_DIALOG");
        host.save(SCREENS, "03-preset-dialog");
        dialog.getDialog().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> host.radio.value("amfmPreset") == 4);
        assertEquals("98.5 MHz", label(slot("A4")));
        host.save(SCREENS, "04-presets");

        // A plain tap on A1 tunes its stored 88.1 MHz.
        slot("A1").performClick();
        host.waitFor(() -> host.radio.value("amfmFrequency") == 88100);

        // a slot of another set: the radio's set B is selected (which tunes its B1), the station
        // tuned again and then stored
        host.idle(600);
        // Storing into B2 must leave the radio on set 1 with preset 2 and still at 88100 kHz, even
        // though selecting set B tunes B1 along the way.
        slot("B2").performLongClick();
        host.idle(100);
        host.dialog("ADD_PRESET_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> host.radio.value("amfmFMPresetSet") == 1 && host.radio.value("amfmPreset") == 2);
        assertEquals(88100, host.radio.value("amfmFrequency"));
        assertEquals("88.1 MHz", label(slot("B2")));
    }

    @Test
    public void aPresetStoredBeforeTheSlotsAreLoadedReachesTheRadio() throws Exception {
        openRadio();
        host.click(R.id.favStationBtn);
        // The slot is long-pressed without waiting for the slot labels, yet the store must still
        // reach the radio as preset 4.
        slot("A4").performLongClick();
        host.idle(100);
        host.dialog("ADD_PRESET_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> host.radio.value("amfmPreset") == 4);
    }

    @Test
    public void volumeAndMuteReachTheRadio() throws Exception {
        openRadio();
        // From the starting volume, one plus and two minus taps must end at 9. Each mute tap
        // toggles audioMute between 1 and 0.
        host.click(R.id.volume_plus);
        host.waitFor(() -> host.radio.value("audioVolume") == 11);
        host.click(R.id.volume_minus);
        host.click(R.id.volume_minus);
        host.waitFor(() -> host.radio.value("audioVolume") == 9);
        host.click(R.id.volume_mute);
        host.waitFor(() -> host.radio.value("audioMute") == 1);
        host.click(R.id.volume_mute);
        host.waitFor(() -> host.radio.value("audioMute") == 0);

        // the radio gone: its controls are off and show no station
        host.radio.hangUp();
        host.waitFor(() -> !main.findViewById(R.id.volume_plus).isEnabled());
        assertEquals("---", host.text(R.id.stationFreq));
        assertEquals("---", host.text(R.id.stationlabel));
        assertTrue(!main.findViewById(R.id.nextFreqBtn).isEnabled() && !main.findViewById(R.id.freqSeekBar).isEnabled());
    }

    @Test
    public void audioSettingsPresetsEqualizerBalanceAndLoudnessReachTheRadio() throws Exception {
        openRadio();
        host.click(R.id.audioSettingsBtn);
        // The audio settings are a child fragment of the shown section and are usable only once
        // resumed; the bass bar then starts at 7.
        host.waitFor(() -> host.shown().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AudioSettingsFragment && f.isResumed()));
        SeekBar bass = main.findViewById(R.id.audioSeekbar1), mid = main.findViewById(R.id.audioSeekbar3);
        assertEquals(7, bass.getProgress());

        // Choosing Jazz sets the radio's preset 2 and moves the bars to that preset's values, e.g.
        // bass 13 and mid 1.
        host.tap(main.findViewById(R.id.audioPresetJazz));
        host.waitFor(() -> host.radio.value("audioEqPreset") == 2);
        host.waitFor(() -> bass.getProgress() == 13);
        assertEquals(1, mid.getProgress());

        // the user's equalizer: a band moved reaches the radio as its gain (-7..7)
        host.tap(main.findViewById(R.id.audioPresetUser));
        host.waitFor(() -> host.radio.value("audioEqPreset") == 4);
        // Mid is band 2. On the user preset its bar at 11 must reach the radio as gain 4, and the
        // bar keeps 11.
        drag(mid, 11);
        host.waitFor(() -> gain(2) == 4);
        assertEquals(11, mid.getProgress());

        SeekBar balance = main.findViewById(R.id.audioBalanceSeekbar);
        drag(balance, 12);
        // The cast reads the balance as signed 16 bits. Waiting for the progress bar to disappear
        // ensures the call has finished before the thumb is checked.
        host.waitFor(() -> (short) host.radio.value("audioBalance") == 3);
        host.waitFor(() -> main.findViewById(R.id.progBar).getVisibility() == View.GONE);
        assertEquals(12, balance.getProgress());

        android.widget.Switch loudness = main.findViewById(R.id.audioLoudnessSwitch);
        // A tap on the loudness switch must set audioLoudness to 1 and leave the switch checked
        // once the radio answers.
        host.tap(loudness);
        host.waitFor(() -> host.radio.value("audioLoudness") == 1);
        host.waitFor(loudness::isChecked);
        host.idle(300);
        host.save(SCREENS, "05-audio");
    }

    @Test
    public void usbAndAuxSourcesOfTheRadioPlayAndTheStickIsBrowsed() throws Exception {
        // Storage is granted before the app starts, so opening the media tab does not stop for a
        // permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openRadio();
        host.click(R.id.mmMediaBtn);
        host.click(R.id.btnMediaUsb);
        host.click(R.id.btnMediaPlay);
        // USB is the radio's source 6. Play starts "Morning Road" and a second Play changes
        // mediaPlaybackState from 3 to 2.
        host.waitFor(() -> host.radio.value("audioSource") == 6 && host.text(R.id.songLabel).equals("Morning Road"));
        host.waitFor(() -> host.radio.value("mediaPlaybackState") == 3);
        host.save(SCREENS, "06-usb");
        host.click(R.id.btnMediaPlay);
        host.waitFor(() -> host.radio.value("mediaPlaybackState") == 2);
        host.click(R.id.btnMediaNext);
        host.waitFor(() -> host.text(R.id.songLabel).equals("Cargo Blues") && host.radio.value("mediaPlaybackState") == 3);
        host.click(R.id.btnMediaPrev);
        host.waitFor(() -> host.text(R.id.songLabel).equals("Morning Road"));

        // the stick's artists, one artist's tracks, a track played
        host.click(R.id.btnUsbFolder);
        host.waitFor(() -> host.visibleText().contains("The Drivers\nVan Ness\nMila Ferro"));
        assertTrue(host.visibleText().contains("Play all\nThe Drivers"));
        host.save(SCREENS, "07-usb-artists");
        host.tapRow(main.findViewById(R.id.listView), "Van Ness");
        host.waitFor(() -> host.visibleText().contains("City Lights\nLast Delivery"));
        host.tapRow(main.findViewById(R.id.listView), "Last Delivery");
        main.onBackPressed();
        host.waitFor(() -> host.text(R.id.songLabel).equals("Last Delivery"));

        // AUX is source 10 and shows the aux view. Leaving with Back resets the remembered
        // Multimedia tab to -1.
        host.click(R.id.btnMediaAux);
        host.waitFor(() -> host.radio.value("audioSource") == 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.auxInView).getVisibility());
        host.save(SCREENS, "08-aux");
        main.onBackPressed();
        host.idle(100);
        assertEquals(-1, BroadcastSender.getSelectedTab());
    }

    /** The radio's equalizer gain of band {@code band} (0..6). */
    private byte gain(int band) {
        // Each band's gain is one byte of audioEqFreqGain, with band 6 in the lowest byte and each
        // lower band 8 bits higher. The byte cast keeps the sign, so negative gains read back as
        // negative.
        return (byte) (host.radio.value("audioEqFreqGain") >> (8 * (6 - band)));
    }

    /** The preset slot labelled {@code name} (A1..C5). */
    private PresetContainerLayout slot(String name) {
        // All views under the window are searched for preset slots whose first child's text equals
        // the name, and the first match is used. The child at index 1 holds the stored station, or
        // "+" when the slot is empty.
        return (PresetContainerLayout) AppHost.views(main.getWindow().getDecorView(), v -> v instanceof PresetContainerLayout
                && ((TextView) ((PresetContainerLayout) v).getChildAt(0)).getText().toString().equals(name)).get(0);
    }

    private static String label(PresetContainerLayout slot) {
        return ((TextView) slot.getChildAt(1)).getText().toString();
    }
}
