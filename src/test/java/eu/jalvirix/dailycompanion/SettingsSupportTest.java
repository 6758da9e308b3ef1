/*
 * Tests the settings tabs, the custom background, the dashboard reset, the DSE settings against
 * the live engine, About, contacts and report a problem, each reached from the main screen. Small
 * helpers act as the user: openSettings picks a tab, answer taps a dialog button by its label, and
 * documentPicker with pick stands in for the system document picker and its result. DSE tests
 * first start the engine with storage granted and then register the radio. The engine is
 * disconnected after each test that started it.
 */
package eu.jalvirix.dailycompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorvera.businessup.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

import app.AppConstants;
import app.drive.data.DseConstants;
import app.drive.data.PropertyValue;
import app.log.AppPreferences;
import bosch.dse.DseServer;
import bosch.dse.realtime.RealTimeServer;
import bosch.dse.sim.TripDetailGenerator;
import bosch.dse.triparchive.TripArchiveServer;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.HomeFragment;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import eu.jalvirix.dailycompanion.sections.settings.AudioSettingsFragment;
import eu.jalvirix.dailycompanion.sections.settings.DseSettingsFragment;
import eu.jalvirix.dailycompanion.sections.settings.GeneralSettingsFragment;
import eu.jalvirix.dailycompanion.sections.support.ReportProblemDetailFragment;
import eu.jalvirix.dailycompanion.sections.support.ReportProblemFragment;
import eu.jalvirix.dailycompanion.widget.ExtDashboardWidget;

/**
 * Settings (general, DSE), contacts, report a problem and about, each from the main screen; each
 * screen is saved under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class SettingsSupportTest {
    /**
     * The content Uri the fake picker serves. Its path is what the settings label shows and its
     * full string is what the preference stores.
     */
    private static final Uri IMAGE = Uri.parse("content://com.example.documents/document/holiday.png");
    private final File screens = new File("target/screens");
    /**
     * As a JUnit rule the host is applied around every test.
     */
    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;

    /**
     * Disconnects only when a test got the engine started, for example through
     * startMainWithTheRadio.
     */
    @After
    public void tearDown() {
        // the process ends, and the DSE engine with it
        if (DseServer.getInstance().isInitialized()) DseManager.getInstance(host.app).disconnect();
    }

    /** Storage allowed (as at the first launch), so that the DSE engine starts, and the radio connected. */
    private void startMainWithTheRadio() throws Exception {
        // The grant must come before startMain, since the DSE engine is only started once storage
        // is allowed.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = host.startMain();
        // The radio is registered only after the engine reports ready.
        host.waitFor(DseManager.getInstance(main)::isServerReady);
        host.registerRadio();
    }

    /** Opens the settings from the top bar on the given tab. */
    private void openSettings(int tab) {
        host.click(R.id.imBtn_settings);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab, false);
        // The idle lets the chosen tab's fragment attach before its views are looked up.
        host.idle(600);
    }

    /** Taps the shown button with the given word in the dialog in front. */
    private void answer(String word) {
        // The last window is taken to be the dialog in front.
        View dialog = host.windows().get(host.windows().size() - 1);
        // Only the two dialog buttons are tried. Hidden ones are skipped, so a dialog showing only
        // an OK button still matches.
        for (int id : new int[] {R.id.btn1, R.id.btn2}) {
            TextView button = dialog.findViewById(id);
            if (button.isShown() && word.contentEquals(button.getText())) {
                button.performClick();
                host.idle(300);
                return;
            }
        }
        // The failure message lists the visible text to show which buttons were there.
        throw new AssertionError("no button " + word + " in " + host.visibleText());
    }

    private void openFromDrawer(int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // The idle lets the section opened from the drawer appear.
        host.idle(600);
    }

    // ---- settings

    @Test
    public void settingsOpenFromTheTopBarOnGeneralWithDseAndAudioTabs() throws Exception {
        main = host.startMain();
        host.click(R.id.imBtn_settings);
        assertTrue(host.shown() instanceof TabbedSectionFragment);
        ViewPager pager = main.findViewById(R.id.pager);
        String[] titles = {"General", "Driving style", "Audio"};
        Class<?>[] pages = {GeneralSettingsFragment.class, DseSettingsFragment.class, AudioSettingsFragment.class};
        // Index i pairs the expected tab title with the fragment class the adapter must build for
        // that page.
        for (int i = 0; i < titles.length; i++) {
            pager.setCurrentItem(i, false);
            host.idle(600);
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            // The adapter is taken to be a FragmentPagerAdapter; only the class of the fragment
            // for the page is compared.
            assertEquals(pages[i], ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
            // The pages are saved as settings-0 to settings-2.
            host.save(screens, "settings-" + i);
        }
        // The audio tab is the last page shown, so its equalizer text must be visible.
        assertTrue(host.visibleText().contains("Equalizer"));
    }

    /** Registers a document picker that offers the given content, as the system's would. */
    private void documentPicker(byte[] content) {
        // Installs a package and gives it an OPEN_DOCUMENT filter for images, so the app's picker
        // intent resolves to it.
        ComponentName picker = host.install("com.example.documents");
        IntentFilter open = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_DEFAULT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // addDataType throws a checked exception for a malformed type; here it is turned into
            // a test failure.
            open.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(picker, open);
        // The supplier makes a new stream on each call, so the app can open the Uri more than
        // once.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(IMAGE, () -> new ByteArrayInputStream(content));
    }

    /** The user picks the image in the picker the app opened (or cancels it) and returns. */
    private void pick(boolean picked) {
        // The picker request must be the app's most recent outgoing intent.
        Intent request = host.lastLeft();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // A pick returns the Uri with read permission granted; a cancel returns no data.
        shadowOf(main).receiveResult(request, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                picked ? new Intent().setData(IMAGE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) : null);
        // Coming back resumes the activity after the result, as the real return from the picker
        // would.
        host.leaveAndReturn();
        host.idle(600);
    }

    @Test
    public void customBackgroundPickedShowsOnTheMainScreenUntilCleared() throws Exception {
        // A 72 by 128 image in one colour, so any pixel later read, such as (10, 10), must have
        // that colour.
        documentPicker(AppHost.image(72, 128, Color.rgb(200, 120, 40), Bitmap.CompressFormat.PNG));
        main = host.startMain();
        openSettings(0);
        Switch custom = main.findViewById(R.id.customBackgroundSwitch);
        // Turning the switch on opens the picker instead of just saving a flag.
        host.click(custom);
        pick(true);
        TextView path = main.findViewById(R.id.backgroundPathLabel);
        // The label is filled in later, so the test waits for the Uri path to show.
        host.waitFor(() -> IMAGE.getPath().equals(path.getText().toString()));
        assertTrue(custom.isChecked());
        assertEquals(IMAGE.toString(), AppPreferences.getInstance(host.app).getString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", ""));

        host.click(R.id.imBtn_back);
        assertTrue(host.shown() instanceof HomeFragment);
        ImageView background = main.findViewById(R.id.backgroundView);
        host.waitFor(() -> background.getDrawable() != null);
        // The decoded background must keep the source colour at the sampled pixel.
        assertEquals(Color.rgb(200, 120, 40), ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(10, 10));
        host.save(screens, "home-custom-background");

        openSettings(0);
        // The background is not shown while the settings screen is open.
        assertNull(background.getDrawable());
        // Turning the switch off must clear the background for the home screen as well.
        main.findViewById(R.id.customBackgroundSwitch).performClick();
        host.click(R.id.imBtn_back);
        assertTrue(host.shown() instanceof HomeFragment);
        assertNull(background.getDrawable());
    }

    @Test
    public void aCancelledPickOrAFileThatIsNoImageLeavesTheCustomBackgroundOff() throws Exception {
        // Bytes that do not decode as an image, for the second pick below.
        documentPicker("not an image".getBytes());
        main = host.startMain();
        openSettings(0);
        Switch custom = main.findViewById(R.id.customBackgroundSwitch);
        host.click(custom);
        // A cancelled pick leaves the switch off. Since the flag is read with a default of true, a
        // false result shows that false was stored.
        pick(false);
        assertFalse(custom.isChecked());
        assertFalse(AppPreferences.getInstance(host.app).getBoolean("eu.jalvirix.dailycompanion.CUSTOM_BG_FLAG_PREF", true));

        host.click(custom);
        // A pick that cannot be decoded shows an error dialog, and after OK the switch is off and
        // no Uri is stored.
        pick(true);
        host.waitFor(() -> host.visibleText().contains(main.getString(R.string.settings_general_open_custom_bg_error)));
        host.save(screens, "settings-custom-background-error");
        answer("OK");
        assertFalse(custom.isChecked());
        assertEquals("", AppPreferences.getInstance(host.app).getString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", ""));
    }

    @Test
    public void extendedDashboardIsEmptiedOnlyAfterTheResetIsConfirmed() throws Exception {
        // One dashboard slot holding the first score kind, stored as JSON under the widget key
        // with 4 appended.
        PropertyValue slot = new PropertyValue();
        slot.setProperty(DseConstants.ScoreKind.ALL_KINDS[0].value, 0);
        String key = AppConstants.dashboardWidgetKey + 4;
        AppPreferences.getInstance(host.app).putString(key, slot.toJsonString());
        main = host.startMain();
        host.click(R.id.btnVehicle);
        host.click(R.id.btnExtDashboard);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The dashboard's third page is shown, where the stored slot must appear.
        host.idle(600);
        // Exactly one widget must come from that one stored slot.
        assertEquals(1, AppHost.views(main.findViewById(R.id.pager), v -> v instanceof ExtDashboardWidget).size());

        openSettings(0);
        host.click(R.id.resetExtDashBtn);
        host.save(screens, "settings-reset-dashboard");
        // No keeps the stored slot.
        answer("No");
        assertTrue(AppPreferences.getInstance(host.app).contains(key));
        host.click(R.id.resetExtDashBtn);
        // Yes removes it.
        answer("Yes");
        assertFalse(AppPreferences.getInstance(host.app).contains(key));

        host.click(R.id.imBtn_back);
        ViewPager dashboard = main.findViewById(R.id.pager);
        // After the reset the dashboard is back on its first page with no widgets, and no data
        // refresh is left running.
        assertEquals(0, dashboard.getCurrentItem());
        assertEquals(0, AppHost.views(dashboard, v -> v instanceof ExtDashboardWidget).size());
        assertFalse(DailyApplication.getDataRefreshing());
    }

    @Test
    public void dseSettingsReachTheEngine() throws Exception {
        startMainWithTheRadio();
        DseManager dse = DseManager.getInstance(main);
        RealTimeServer engine = DseServer.getInstance().getRealTimeDataServer();
        TripArchiveServer archive = DseServer.getInstance().getTripArchiveServer();
        // One random trip is archived, so there is history to delete later.
        archive.addTrip(TripDetailGenerator.getRandomTripDetail(1));
        // a trip in progress goes on while the settings show
        host.waitFor(() -> dse.getGlobalScore() >= 0);
        openSettings(1);
        host.save(screens, "settings-dse");
        // Opening the settings must not close the trip or touch the archive.
        assertEquals(1, archive.getAllTripDetails().size());

        SeekBar closing = main.findViewById(R.id.dseTripTimeSeekBar);
        // Dragging past the right end stops at the maximum, which must reach the engine as 480
        // minutes; dragging to 0 gives the minimum of 10.
        host.drag(closing, 1.2f * closing.getWidth());
        assertEquals(480, engine.getTripCloseTimeoutMinutes());
        assertTrue(host.visibleText().contains("A trip ends after 480 minutes stopped"));
        host.drag(closing, 0);
        assertEquals(10, engine.getTripCloseTimeoutMinutes());

        Switch calculation = main.findViewById(R.id.calculationEnabledSwitch);
        calculation.performClick();
        // The switch reaches the engine asynchronously, so each state is polled for.
        host.waitFor(() -> !engine.getCalculationEnabled());
        calculation.performClick();
        host.waitFor(engine::getCalculationEnabled);

        EditText nickname = main.findViewById(R.id.dseNickNameField);
        View ok = main.findViewById(R.id.dseNicknameOkBtn);
        nickname.setText("Rosa");
        // Editing the nickname enables OK.
        assertTrue(ok.isEnabled());
        host.click(R.id.dseNicknameOkBtn);
        // Once confirmed, OK is disabled again and the field keeps the new name.
        assertFalse(ok.isEnabled());
        assertEquals("Rosa", nickname.getText().toString());

        host.click(R.id.deleteDseHistoryBtn);
        // No keeps the history.
        answer("No");
        assertFalse(archive.getAllTripDetails().isEmpty());
        host.click(R.id.deleteDseHistoryBtn);
        answer("Yes");
        // Yes empties the archive, and the manager then reports no trip history.
        assertTrue(archive.getAllTripDetails().isEmpty());
        assertFalse(dse.hasTripHistory());
    }

    @Test
    public void withTheTelematicsBoxTheCalculationSwitchIsForcedOn() throws Exception {
        // the driver had switched the calculation off
        AppPreferences.getInstance(host.app).putBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_CALCULATION_ENABLED", false);
        startMainWithTheRadio();
        // With the telematics box fitted, the switch must show as on and be disabled, even though
        // the stored preference is off.
        host.radio.fitTelematicsBox(new int[] {3, 1, 4, 15}, 0);
        openSettings(1);
        Switch calculation = main.findViewById(R.id.calculationEnabledSwitch);
        host.waitFor(() -> !calculation.isEnabled());
        assertTrue(calculation.isChecked());
        // A tap on the disabled switch must leave it checked.
        host.tap(calculation);
        assertTrue(calculation.isChecked());
        host.save(screens, "settings-dse-telematics-box");
        ((View) calculation.getParent()).performClick();
        // A click on the row that holds the switch answers with a toast.
        assertEquals("PCM present", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNicknameIsRefusedAndAnEditCanBeCancelled() throws Exception {
        startMainWithTheRadio();
        openSettings(1);
        EditText nickname = main.findViewById(R.id.dseNickNameField);
        // The nickname shown before editing; every refusal and cancel must bring it back.
        String stored = nickname.getText().toString();
        nickname.setText("");
        // Confirming an empty name through the keyboard's done action is refused with a toast, and
        // the old name returns.
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(100);
        assertEquals(main.getString(R.string.settings_dse_no_nickname_message), ShadowToast.getTextOfLatestToast());
        assertEquals(stored, nickname.getText().toString());

        nickname.setText("Rosa");
        // Cancel restores the stored name and disables OK.
        host.click(R.id.dseNicknameCancelBtn);
        assertEquals(stored, nickname.getText().toString());
        assertFalse(main.findViewById(R.id.dseNicknameOkBtn).isEnabled());
    }

    @Test
    public void aboutShowsTheVersionsOfTheAppTheRadioAndTheTelematicsBoxAndTheLicences() throws Exception {
        main = host.startMain();
        host.registerRadio().fitTelematicsBox(new int[] {3, 1, 4, 15}, 2);
        View disconnected = main.findViewById(R.id.imBtn_btDisconnected);
        // The hidden disconnected icon marks the radio link as up before About is opened.
        host.waitFor(() -> disconnected.getVisibility() == View.INVISIBLE);
        host.click(R.id.imBtn_menu);
        openFromDrawer(R.id.nav_item_about);
        host.waitFor(() -> host.visibleText().contains("PCM version: 3.1.4.15"));
        String about = host.visibleText();
        assertTrue(about, about.contains("App version: 5.0.1"));
        assertTrue(about, about.contains("Radio fw version: 815"));
        assertTrue(about, about.contains("PCM status: " + main.getString(R.string.fota_note_downloading)));
        assertTrue(about, about.contains("Apache License 2.0"));
        host.save(screens, "about");
        // The test expects the update status signal set to 4 to show as completed.
        host.radio.setCanValue("PB_EcuSw_4A.SwUpdateSts", 4);
        host.waitFor(() -> host.visibleText().contains("PCM status: " + main.getString(R.string.fota_note_completed)));
    }

    // ---- contacts and report a problem

    @Test
    public void contactsMailWebsiteAndFaqWithItsHelpPages() throws Exception {
        main = host.startMain();
        host.click(R.id.imBtn_menu);
        openFromDrawer(R.id.nav_item_iveco_contacts);
        host.save(screens, "contacts");
        TextView top = main.findViewById(R.id.topTextView);
        android.text.Spanned text = (android.text.Spanned) top.getText();
        // The first clickable span in the top text starts the mail.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(top);
        host.idle(300);
        // The outgoing intent carries the mail intent in its EXTRA_INTENT, as a chooser does.
        Intent mail = host.lastLeft().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        host.click(R.id.VisitIvecoImage);
        assertEquals("http://www.vendor.example/Pages/welcome.html", host.lastLeft().getDataString());

        host.click(R.id.FAQBtn);
        assertTrue(host.shown() instanceof ReportProblemFragment);
        host.save(screens, "report-problem");
        host.click(R.id.privacy_notice);
        // The privacy notice opens the URL given by AppConstants.
        assertEquals(AppConstants.getPrivacyNoticeUrl(), host.lastLeft().getDataString());
        ListView problems = main.findViewById(R.id.report_problem_list);
        assertEquals("The app does not connect to the radio", problems.getAdapter().getItem(0));
        // Tapping the first problem opens its detail page.
        problems.performItemClick(problems.getChildAt(0), 0, 0);
        host.idle(600);
        assertTrue(host.shown() instanceof ReportProblemDetailFragment);
        android.webkit.WebView page = main.findViewById(R.id.reportProblemWebView);
        // The detail page is loaded as data with a base URL, so relative image paths in it resolve
        // under the asset folder.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("<h3>The app does not connect to the radio</h3>"));
        // The image the page refers to relatively must exist in the source assets.
        assertTrue(new File("src/main/assets/report_a_problem_imgs/report_problem_1.png").isFile());
        assertEquals("file:///android_asset/report_a_problem_imgs/", loaded.baseUrl);

        // tel links are handed to the dialer instead of loading in the page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+10000000000");
        host.idle(100);
        assertEquals(Intent.ACTION_DIAL, host.lastLeft().getAction());
        assertEquals("tel:+10000000000", host.lastLeft().getDataString());
        // Web links open outside the app with a view intent.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.vendor.example/Pages/welcome.html");
        host.idle(100);
        assertEquals(Intent.ACTION_VIEW, host.lastLeft().getAction());
        assertEquals("http://www.vendor.example/Pages/welcome.html", host.lastLeft().getDataString());

        // Back from the detail page returns to the problem list.
        host.click(R.id.imBtn_back);
        assertTrue(host.shown() instanceof ReportProblemFragment);
    }
}
