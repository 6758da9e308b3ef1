/*
 * Drives the app's start-up screens under Robolectric. Each test first clears or sets app
 * preferences or application flags, then starts screens through the AppHost rule, idles the main
 * looper and checks which activity ends on top or which intent left the app. The relaunch test
 * sends A2DP connection broadcasts built by a2dpConnected. The last test only inspects which
 * receivers the application has registered for connectivity changes.
 */
package eu.jalvirix.dailycompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dorvera.businessup.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.AppConstants;
import app.log.AppPreferences;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.activity.SplashScreen;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.BupPostMortemActivity;
import eu.jalvirix.dailycompanion.sections.ChangeConnectivityReceiver;
import eu.jalvirix.dailycompanion.sections.PayAttention;

/** The start's jobs: splash, tutorial, safety notice, retirement notice, relaunch, prompts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The rule prepares the application around each test; prefs below reads host.app, and field
     * initializers run in declaration order, so the rule must stay declared first.
     */
    @Rule
    public final AppHost host = new AppHost();
    private final AppPreferences prefs = AppPreferences.getInstance(host.app);

    @Test
    public void splashShowsTheTutorialOnFirstLaunchOnlyThenTheSafetyNotice() {
        // Removing both keys makes this launch count as a first one, whatever an earlier test
        // stored, so the tutorial dialog is expected.
        prefs.remove("IS_FIRST_TIME_LAUNCH");
        prefs.remove("VERSION_UPDATE");
        FragmentActivity splash = (FragmentActivity) host.launch();
        // Idles 3000 ms so the splash's timed work runs before the tutorial is looked up by its
        // tag.
        host.idle(3000);
        DialogFragment tutorial = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("tutorial");
        assertNotNull(tutorial);
        View close = tutorial.getDialog().findViewById(R.id.btnClosePager);
        // The close button stays hidden until the last page is reached.
        assertEquals(View.INVISIBLE, close.getVisibility());
        ViewPager pager = tutorial.getDialog().findViewById(R.id.slidePager);
        // Steps one page at a time without animation; with a count of 4 it visits pages 1, 2 and
        // 3, ending on the last.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) pager.setCurrentItem(page, false);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closing the tutorial must lead to the safety notice.
        close.performClick();
        host.idle(100);
        Activity notice = host.top();
        assertTrue(notice instanceof PayAttention);

        // A second launch, after the tutorial has been seen, must skip it; waitFor polls until a
        // new PayAttention, not the first one, is on top.
        FragmentActivity again = (FragmentActivity) host.launch();
        host.waitFor(() -> host.top() instanceof PayAttention && host.top() != notice);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("tutorial"));
    }

    @Test
    public void safetyNoticeMovesOnWhenAcceptedOrAfterTenSeconds() {
        // With this key removed, accepting the conditions is expected to lead to
        // BupPostMortemActivity.
        prefs.remove("BUP_DESCOPING");
        host.start(new Intent(host.app, PayAttention.class)).findViewById(R.id.btnAcceptConditions).performClick();
        host.idle(100);
        assertTrue(host.top() instanceof BupPostMortemActivity);

        // This notice is left untouched: at 9.5 s plus 50 ms it is still on top, and 500 ms more
        // passes the 10 s mark, after which MainActivity is on top.
        host.start(new Intent(host.app, PayAttention.class));
        // idleFor advances the main looper's clock, running delayed tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        host.idle(50);
        assertTrue(host.top() instanceof PayAttention);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.idle(50);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void retirementNoticeOpensTheCompanionAppOrContinues() {
        Activity notice = host.start(new Intent(host.app, BupPostMortemActivity.class));
        notice.findViewById(R.id.button_open_eda).performClick();
        host.idle(50);
        // Without the companion package the button hands out its store URL, seen in the last
        // intent that left the app.
        assertEquals(AppConstants.easyDailyStoreUrl, host.lastLeft().getDataString());

        // Once the package is installed, the same button launches its component directly.
        ComponentName companion = host.install(AppConstants.easyDailyPackageName);
        notice.findViewById(R.id.button_open_eda).performClick();
        host.idle(50);
        assertEquals(companion, host.lastLeft().getComponent());

        notice.findViewById(R.id.button_continue_bup).performClick();
        host.idle(50);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void apiVersionPromptAsksForTheUpdateAndOpensTheStorePage() {
        FragmentActivity notice = host.start(new Intent(host.app, PayAttention.class));
        // The prompt is raised by a local broadcast with this action; the screen must show the
        // dialog tagged UPDATE_VERSION and store VERSION_UPDATE as true.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.dorvera.businessup.UPDATE_VERSION"));
        host.idle(100);
        DialogFragment prompt = (DialogFragment) notice.getSupportFragmentManager().findFragmentByTag("UPDATE_VERSION");
        assertTrue(prefs.getBoolean("VERSION_UPDATE", false));
        // btn2 must open the market page of the app's own package.
        prompt.getDialog().findViewById(R.id.btn2).performClick();
        host.idle(50);
        assertEquals("market://details?id=com.dorvera.businessup", host.lastLeft().getDataString());
    }

    @Test
    public void radioConnectingAfterStartUpRelaunchesTheApp() throws Exception {
        // The radio is made known first; a connection of the other, named device must not count as
        // the radio.
        host.registerRadio();
        BluetoothDevice radio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:55:03");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:66:01");
        shadowOf(other).setName("Headset");
        // A static flag on the application; the test sets it both ways rather than relying on its
        // initial value.
        DailyApplication.setStartupComplete(false);
        host.app.sendBroadcast(a2dpConnected(radio));
        host.idle(100);
        // Before start-up completes, even the radio's connection starts no activity.
        assertNull(host.top());

        DailyApplication.setStartupComplete(true);
        host.app.sendBroadcast(a2dpConnected(other));
        host.idle(100);
        // After start-up, a different headset still starts nothing; only the radio's connection
        // relaunches SplashScreen.
        assertNull(host.top());
        host.app.sendBroadcast(a2dpConnected(radio));
        host.idle(100);
        assertTrue(host.top() instanceof SplashScreen);
    }

    @Test
    public void connectivityChangesReachTheirReceiver() {
        // getReceiversForIntent lists the receivers registered with the application for this
        // action.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .stream().anyMatch(r -> r instanceof ChangeConnectivityReceiver));
    }

    /**
     * Builds the broadcast an A2DP profile sends when a device connects: STATE_CONNECTED as
     * EXTRA_STATE and the device as EXTRA_DEVICE.
     */
    private static Intent a2dpConnected(BluetoothDevice device) {
        return new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }
}
