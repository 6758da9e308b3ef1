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
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorvera.businessup.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
    private static final Uri IMAGE = Uri.parse("content://com.example.documents/document/holiday.png");
    private final File screens = new File("target/screens");
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        // the process ends, and the DSE engine with it
        if (DseServer.getInstance().isInitialized()) DseManager.getInstance(host.app).disconnect();
    }

    private void startMain() {
        main = host.start(new Intent(host.app, MainActivity.class));
        host.idle(600);
    }

    /** Storage allowed (as at the first launch), so that the DSE engine starts, and the radio connected. */
    private void startMainWithTheRadio() throws Exception {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        host.waitFor(DseManager.getInstance(main)::isServerReady);
        host.registerRadio();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        host.idle(600);
    }

    /** Opens the settings from the top bar on the given tab. */
    private void openSettings(int tab) {
        click(R.id.imBtn_settings);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab, false);
        host.idle(600);
    }

    /** Taps the shown button with the given word in the dialog in front. */
    private void answer(String word) {
        View dialog = host.windows().get(host.windows().size() - 1);
        for (int id : new int[] {R.id.btn1, R.id.btn2}) {
            TextView button = dialog.findViewById(id);
            if (button.isShown() && word.contentEquals(button.getText())) {
                button.performClick();
                host.idle(300);
                return;
            }
        }
        throw new AssertionError("no button " + word + " in " + host.visibleText());
    }

    private void openFromDrawer(int item) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        host.idle(600);
    }

    private Intent last() {
        return host.leftTheApp.get(host.leftTheApp.size() - 1);
    }

    // ---- settings

    @Test
    public void settingsOpenFromTheTopBarOnGeneralWithDseAndAudioTabs() throws Exception {
        startMain();
        click(R.id.imBtn_settings);
        assertTrue(shown() instanceof TabbedSectionFragment);
        ViewPager pager = main.findViewById(R.id.pager);
        String[] titles = {"General", "Driving style", "Audio"};
        Class<?>[] pages = {GeneralSettingsFragment.class, DseSettingsFragment.class, AudioSettingsFragment.class};
        for (int i = 0; i < titles.length; i++) {
            pager.setCurrentItem(i, false);
            host.idle(600);
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            assertEquals(pages[i], ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
            host.save(screens, "settings-" + i);
        }
        assertTrue(host.visibleText().contains("Equalizer"));
    }

    /** Registers a document picker that offers the given content, as the system's would. */
    private void documentPicker(byte[] content) {
        ComponentName picker = host.install("com.example.documents");
        IntentFilter open = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_DEFAULT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            open.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(picker, open);
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(IMAGE, () -> new ByteArrayInputStream(content));
    }

    /** The user picks the image in the picker the app opened (or cancels it) and returns. */
    private void pick(boolean picked) {
        Intent request = last();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(main).receiveResult(request, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                picked ? new Intent().setData(IMAGE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) : null);
        host.leaveAndReturn();
        host.idle(600);
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void customBackgroundPickedShowsOnTheMainScreenUntilCleared() throws Exception {
        documentPicker(png(Color.rgb(200, 120, 40)));
        startMain();
        openSettings(0);
        Switch custom = main.findViewById(R.id.customBackgroundSwitch);
        custom.performClick();
        host.idle(600);
        pick(true);
        TextView path = main.findViewById(R.id.backgroundPathLabel);
        host.waitFor(() -> IMAGE.getPath().equals(path.getText().toString()));
        assertTrue(custom.isChecked());
        assertEquals(IMAGE.toString(), AppPreferences.getInstance(host.app).getString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", ""));

        click(R.id.imBtn_back);
        assertTrue(shown() instanceof HomeFragment);
        ImageView background = main.findViewById(R.id.backgroundView);
        host.waitFor(() -> background.getDrawable() != null);
        assertEquals(Color.rgb(200, 120, 40), ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(10, 10));
        host.save(screens, "home-custom-background");

        openSettings(0);
        assertNull(background.getDrawable());
        main.findViewById(R.id.customBackgroundSwitch).performClick();
        click(R.id.imBtn_back);
        assertTrue(shown() instanceof HomeFragment);
        assertNull(background.getDrawable());
    }

    @Test
    public void aCancelledPickOrAFileThatIsNoImageLeavesTheCustomBackgroundOff() throws Exception {
        documentPicker("not an image".getBytes());
        startMain();
        openSettings(0);
        Switch custom = main.findViewById(R.id.customBackgroundSwitch);
        custom.performClick();
        host.idle(600);
        pick(false);
        assertFalse(custom.isChecked());
        assertFalse(AppPreferences.getInstance(host.app).getBoolean("eu.jalvirix.dailycompanion.CUSTOM_BG_FLAG_PREF", true));

        custom.performClick();
        host.idle(600);
        pick(true);
        host.waitFor(() -> host.visibleText().contains(main.getString(R.string.settings_general_open_custom_bg_error)));
        host.save(screens, "settings-custom-background-error");
        answer("OK");
        assertFalse(custom.isChecked());
        assertEquals("", AppPreferences.getInstance(host.app).getString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", ""));
    }

    private int dashboardWidgets(View view) {
        if (view instanceof ExtDashboardWidget) return 1;
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += dashboardWidgets(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void extendedDashboardIsEmptiedOnlyAfterTheResetIsConfirmed() throws Exception {
        PropertyValue slot = new PropertyValue();
        slot.setProperty(DseConstants.ScoreKind.ALL_KINDS[0].value, 0);
        String key = AppConstants.dashboardWidgetKey + 4;
        AppPreferences.getInstance(host.app).putString(key, slot.toJsonString());
        startMain();
        click(R.id.btnVehicle);
        click(R.id.btnExtDashboard);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        host.idle(600);
        assertEquals(1, dashboardWidgets(main.findViewById(R.id.pager)));

        openSettings(0);
        click(R.id.resetExtDashBtn);
        host.save(screens, "settings-reset-dashboard");
        answer("No");
        assertTrue(AppPreferences.getInstance(host.app).contains(key));
        click(R.id.resetExtDashBtn);
        answer("Yes");
        assertFalse(AppPreferences.getInstance(host.app).contains(key));

        click(R.id.imBtn_back);
        ViewPager dashboard = main.findViewById(R.id.pager);
        assertEquals(0, dashboard.getCurrentItem());
        assertEquals(0, dashboardWidgets(dashboard));
        assertFalse(DailyApplication.getDataRefreshing());
    }

    /** Drags the seek bar's thumb to the given share of its width, as a finger would. */
    private void drag(SeekBar bar, float to) {
        long t = SystemClock.uptimeMillis();
        float from = bar.getWidth() / 2f, x = to * bar.getWidth(), y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.idle(100);
    }

    @Test
    public void dseSettingsReachTheEngine() throws Exception {
        startMainWithTheRadio();
        DseManager dse = DseManager.getInstance(main);
        RealTimeServer engine = DseServer.getInstance().getRealTimeDataServer();
        TripArchiveServer archive = DseServer.getInstance().getTripArchiveServer();
        archive.addTrip(TripDetailGenerator.getRandomTripDetail(1));
        openSettings(1);
        host.save(screens, "settings-dse");

        SeekBar closing = main.findViewById(R.id.dseTripTimeSeekBar);
        drag(closing, 1.2f);
        assertEquals(480, engine.getTripCloseTimeoutMinutes());
        assertTrue(host.visibleText().contains("A trip ends after 480 minutes stopped"));
        drag(closing, 0f);
        assertEquals(10, engine.getTripCloseTimeoutMinutes());

        Switch calculation = main.findViewById(R.id.calculationEnabledSwitch);
        calculation.performClick();
        host.waitFor(() -> !engine.getCalculationEnabled());
        calculation.performClick();
        host.waitFor(engine::getCalculationEnabled);

        EditText nickname = main.findViewById(R.id.dseNickNameField);
        View ok = main.findViewById(R.id.dseNicknameOkBtn);
        nickname.setText("Rosa");
        assertTrue(ok.isEnabled());
        click(R.id.dseNicknameOkBtn);
        assertFalse(ok.isEnabled());
        assertEquals("Rosa", nickname.getText().toString());

        click(R.id.deleteDseHistoryBtn);
        answer("No");
        assertFalse(archive.getAllTripDetails().isEmpty());
        click(R.id.deleteDseHistoryBtn);
        answer("Yes");
        assertTrue(archive.getAllTripDetails().isEmpty());
        assertFalse(dse.hasTripHistory());
    }

    /** Taps the view's middle as a finger would. */
    private void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle(600);
    }

    @Test
    public void withTheTelematicsBoxTheCalculationSwitchIsForcedOn() throws Exception {
        // the driver had switched the calculation off
        AppPreferences.getInstance(host.app).putBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_CALCULATION_ENABLED", false);
        startMainWithTheRadio();
        host.radio.fitTelematicsBox(new int[] {3, 1, 4, 15}, 0);
        openSettings(1);
        Switch calculation = main.findViewById(R.id.calculationEnabledSwitch);
        host.waitFor(() -> !calculation.isEnabled());
        assertTrue(calculation.isChecked());
        tap(calculation);
        assertTrue(calculation.isChecked());
        host.save(screens, "settings-dse-telematics-box");
        ((View) calculation.getParent()).performClick();
        assertEquals("PCM present", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNicknameIsRefusedAndAnEditCanBeCancelled() throws Exception {
        startMainWithTheRadio();
        openSettings(1);
        EditText nickname = main.findViewById(R.id.dseNickNameField);
        String stored = nickname.getText().toString();
        nickname.setText("");
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(100);
        assertEquals(main.getString(R.string.settings_dse_no_nickname_message), ShadowToast.getTextOfLatestToast());
        assertEquals(stored, nickname.getText().toString());

        nickname.setText("Rosa");
        click(R.id.dseNicknameCancelBtn);
        assertEquals(stored, nickname.getText().toString());
        assertFalse(main.findViewById(R.id.dseNicknameOkBtn).isEnabled());
    }

    @Test
    public void aboutShowsTheVersionsOfTheAppTheRadioAndTheTelematicsBoxAndTheLicences() throws Exception {
        startMain();
        host.registerRadio().fitTelematicsBox(new int[] {3, 1, 4, 15}, 2);
        View disconnected = main.findViewById(R.id.imBtn_btDisconnected);
        host.waitFor(() -> disconnected.getVisibility() == View.INVISIBLE);
        click(R.id.imBtn_menu);
        openFromDrawer(R.id.nav_item_about);
        host.waitFor(() -> host.visibleText().contains("PCM version: 3.1.4.15"));
        String about = host.visibleText();
        assertTrue(about, about.contains("App version: 5.0.1"));
        assertTrue(about, about.contains("Radio fw version: 815"));
        assertTrue(about, about.contains("PCM status: " + main.getString(R.string.fota_note_downloading)));
        assertTrue(about, about.contains("Apache License 2.0"));
        host.save(screens, "about");
        host.radio.setCanValue("PB_EcuSw_4A.SwUpdateSts", 4);
        host.waitFor(() -> host.visibleText().contains("PCM status: " + main.getString(R.string.fota_note_completed)));
    }

    // ---- contacts and report a problem

    @Test
    public void contactsMailWebsiteAndFaqWithItsHelpPages() throws Exception {
        startMain();
        click(R.id.imBtn_menu);
        openFromDrawer(R.id.nav_item_iveco_contacts);
        host.save(screens, "contacts");
        TextView top = main.findViewById(R.id.topTextView);
        android.text.Spanned text = (android.text.Spanned) top.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(top);
        host.idle(300);
        Intent mail = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(R.id.VisitIvecoImage);
        assertEquals("http://www.vendor.example/Pages/welcome.html", last().getDataString());

        click(R.id.FAQBtn);
        assertTrue(shown() instanceof ReportProblemFragment);
        host.save(screens, "report-problem");
        click(R.id.privacy_notice);
        assertEquals(AppConstants.getPrivacyNoticeUrl(), last().getDataString());
        ListView problems = main.findViewById(R.id.report_problem_list);
        assertEquals("The app does not connect to the radio", problems.getAdapter().getItem(0));
        problems.performItemClick(problems.getChildAt(0), 0, 0);
        host.idle(600);
        assertTrue(shown() instanceof ReportProblemDetailFragment);
        android.webkit.WebView page = main.findViewById(R.id.reportProblemWebView);
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("<h3>The app does not connect to the radio</h3>"));
        assertTrue(new File("src/main/assets/report_a_problem_imgs/report_problem_1.png").isFile());
        assertEquals("file:///android_asset/report_a_problem_imgs/", loaded.baseUrl);

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+10000000000");
        host.idle(100);
        assertEquals(Intent.ACTION_DIAL, last().getAction());
        assertEquals("tel:+10000000000", last().getDataString());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.vendor.example/Pages/welcome.html");
        host.idle(100);
        assertEquals(Intent.ACTION_VIEW, last().getAction());
        assertEquals("http://www.vendor.example/Pages/welcome.html", last().getDataString());

        click(R.id.imBtn_back);
        assertTrue(shown() instanceof ReportProblemFragment);
    }
}
