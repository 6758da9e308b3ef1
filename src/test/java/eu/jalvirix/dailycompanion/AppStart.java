/*
 * Walks one first launch from the launcher to the main screen through AppHost, which plays the
 * user and the radio. Each waitFor polls a condition on the top activity, each idle lets simulated
 * time pass, and save writes the numbered screenshots in the order they are taken. The steps must
 * keep the launch order, because each waitFor only passes once the previous screen has been left.
 */
package eu.jalvirix.dailycompanion;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dorvera.businessup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.sections.HomeFragment;

/**
 * The README's start command: the app's first launch, from the launcher activity through the
 * splash, the tutorial, the safety notice and the retirement notice to the main screen. The host
 * acts as the user where the app waits; each screen is saved as target/start/NN-Screen.png with
 * its visible text in NN-Screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AppStart {
    /**
     * Created inside the test rather than as a rule, so the test must close it itself, as its last
     * step does.
     */
    private AppHost host;
    private final File dir = new File("target/start");
    /**
     * Running count of saved screens, raised before use, so the first save is prefixed 01.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        host = new AppHost();
        host.registerRadio();
        host.launch();
        host.idle(1200);
        save("Splash");

        // Both the fragment and its dialog must exist before views are looked up, since getDialog
        // is still null until the dialog is built.
        host.waitFor(() -> tutorial() != null && tutorial().getDialog() != null);
        host.idle(500);
        save("Tutorial");
        ViewPager pager = tutorial().getDialog().findViewById(R.id.slidePager);
        // Page 0 already shows, so the loop starts at 1 and stops on the last page; with four
        // slides it visits pages 1, 2 and 3.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            host.idle(300);
        }
        save("TutorialEnd");
        // Closing the pager from its last page is what lets the launch go on to the next screen.
        tutorial().getDialog().findViewById(R.id.btnClosePager).performClick();

        // Activities are matched by simple class name, so this waits for the safety notice without
        // referring to its class.
        host.waitFor(() -> name().equals("PayAttention"));
        host.idle(500);
        save("PayAttention");
        // the safety notice moves on by itself after 10 s
        host.waitFor(() -> name().equals("BupPostMortemActivity"));
        host.idle(500);
        save("BupPostMortemActivity");
        // The retirement notice waits for the user, so the host taps its continue button.
        host.top().findViewById(R.id.button_continue_bup).performClick();

        host.waitFor(() -> host.top() instanceof MainActivity);
        // A long idle lets the main screen finish its start-up work before the screenshot.
        host.idle(3000);
        save("MainActivity");
        // The main container must hold the home screen after a first launch.
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof HomeFragment);

        host.top().findViewById(R.id.imBtn_menu).performClick();
        host.idle(1000);
        save("MainActivity-Drawer");
        // Back closes the drawer first, so the help button underneath can be tapped.
        host.top().onBackPressed();
        host.idle(2000);
        host.top().findViewById(R.id.imBtn_help).performClick();
        host.idle(1000);
        save("MainActivity-Help");
        host.close();
    }

    /**
     * Yields null when there is no top activity or it is not a FragmentActivity, so the waitFor
     * condition stays false instead of throwing.
     */
    private DialogFragment tutorial() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? (DialogFragment) ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("tutorial") : null;
    }

    private String name() {
        // An empty name when no activity is on top keeps the equals checks in waitFor from
        // throwing.
        return host.top() == null ? "" : host.top().getClass().getSimpleName();
    }

    private void save(String screen) throws Exception {
        // The count is zero-padded to two digits, so the third save becomes 03-TutorialEnd and the
        // files sort in launch order.
        host.save(dir, String.format("%02d-%s", ++screens, screen));
    }
}
