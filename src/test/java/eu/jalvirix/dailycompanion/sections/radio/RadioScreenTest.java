package eu.jalvirix.dailycompanion.sections.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvera.businessup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.sections.multimedia.presets.PresetFragment;
import eu.jalvirix.dailycompanion.widget.PresetContainerLayout;

/** The radio's jobs from the home screen's Multimedia button, the radio stand-in answering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RadioScreenTest {
    private static final File SCREENS = new File("target/radio");
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The app started with the radio connected, on the Multimedia section's radio tab (FM 98.50, ROCK FM). */
    private void openRadio() throws Exception {
        host.registerRadio();
        main = host.start(new Intent(host.app, MainActivity.class));
        host.waitFor(() -> main.findViewById(R.id.imBtn_btDisconnected).getVisibility() == View.INVISIBLE);
        click(R.id.btnMultimedia);
        host.waitFor(() -> text(R.id.stationFreq).equals("98.50 MHz") && ((View) main.findViewById(R.id.freqSeekBar)).isEnabled());
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        host.idle(100);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The user drags the seek bar's thumb to {@code progress} and lets go. */
    private void drag(SeekBar bar, int progress) {
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + (float) Math.ceil(width * (progress - 0.5f) / bar.getMax()), y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        host.idle(100);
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
        assertEquals("88.05 MHz", text(R.id.stationFreq));
        assertEquals(11, bar.getProgress());

        click(R.id.nextFreqBtn);
        host.waitFor(() -> text(R.id.stationlabel).equals("RADIO 1"));
        assertEquals("88.10 MHz", text(R.id.stationFreq));
        click(R.id.prevFreqBtn);
        host.waitFor(() -> text(R.id.stationlabel).equals("SPORT"));
        assertEquals("105.20 MHz", text(R.id.stationFreq));

        click(R.id.stationBtn);
        host.waitFor(() -> text(R.id.stationFreq).equals("594 kHz"));
        click(R.id.stationBtn);
        host.waitFor(() -> text(R.id.stationlabel).equals("DAB ONE"));
        assertEquals("Pop music", text(R.id.stationFreq));
        host.waitFor(() -> host.visibleText().contains("Now: the morning show"));
        host.save(SCREENS, "01-dab");
        click(R.id.stationBtn);
        host.waitFor(() -> text(R.id.stationFreq).equals("105.20 MHz"));
    }

    @Test
    public void stationListOfTheBandPlaysTheTappedStation() throws Exception {
        openRadio();
        click(R.id.stationListBtn);
        ListView list = main.findViewById(R.id.listView);
        host.waitFor(() -> list.getCount() == 6);
        host.idle(100);
        host.save(SCREENS, "02-stations");
        assertEquals("FM stations", text(R.id.radioStationListTitle));
        int jazz = -1;
        for (int i = 0; i < list.getCount(); i++) if (((app.drive.data.RadioStation) list.getItemAtPosition(i)).name.equals("JAZZ")) jazz = i;
        list.performItemClick(list.getChildAt(jazz), jazz, jazz);
        host.waitFor(() -> host.radio.value("amfmFrequency") == 101800);
    }

    @Test
    public void presetsStoreTheStationOnLongPressAndTune() throws Exception {
        openRadio();
        click(R.id.favStationBtn);
        PresetFragment presets = (PresetFragment) shown();
        host.waitFor(() -> label(slot("A3")).equals("94.7 MHz"));
        assertEquals("+", label(slot("A4")));

        slot("A4").performLongClick();
        host.idle(100);
        DialogFragment dialog = (DialogFragment) presets.getChildFragmentManager().findFragmentByTag("ADD_PRESET_DIALOG");
        host.save(SCREENS, "03-preset-dialog");
        dialog.getDialog().findViewById(R.id.btn2).performClick();
        host.waitFor(() -> host.radio.value("amfmPreset") == 4);
        assertEquals("98.5 MHz", label(slot("A4")));
        host.save(SCREENS, "04-presets");

        slot("A1").performClick();
        host.waitFor(() -> host.radio.value("amfmFrequency") == 88100);
    }

    /** The preset slot labelled {@code name} (A1..C5). */
    private PresetContainerLayout slot(String name) {
        return find(main.getWindow().getDecorView(), name);
    }

    private static PresetContainerLayout find(View view, String name) {
        if (view instanceof PresetContainerLayout && ((TextView) ((PresetContainerLayout) view).getChildAt(0)).getText().toString().equals(name))
            return (PresetContainerLayout) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                PresetContainerLayout found = find(((android.view.ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    private static String label(PresetContainerLayout slot) {
        return ((TextView) slot.getChildAt(1)).getText().toString();
    }
}
