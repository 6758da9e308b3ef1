package eu.jalvirix.dailycompanion;

import app.model.AccountSession;
import app.model.Trip;
import app.model.UserProfile;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvanor.radiosdk.RadioConfigs;
import com.belvanor.radiosdk.RadioManager;
import com.dorvera.businessup.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import eu.jalvirix.dailycompanion.activity.MainActivity;

import mapstandin.MapStandIn;
import standin.UnitStandIn;
import storepage.StorePage;

/**
 * The host's part of a run of the app under Robolectric: it registers the radio stand-in and the
 * Google Maps renderer stand-in, starts the launcher activity and every activity the app asks for,
 * lets time pass (the main looper in steps, background threads in real time), winds down finished
 * activities, keeps the intents that leave the app, and saves what the screen shows (PNG and
 * visible text). As a test's rule, the run ends with the test. Its static helpers serve the
 * SDK-level tests too, which start no app.
 */
public final class AppHost extends ExternalResource implements Closeable {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app started that no activity of its own answers (store pages, other apps). */
    public final List<Intent> leftTheApp = new ArrayList<>();
    /** Every intent of the app's own activities that the host started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** The store's page of the app, showing the version this build has. */
    public final StorePage store;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    public UnitStandIn radio;
    private Bitmap frame;

    public AppHost() {
        try {
            store = new StorePage("5.0.1");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MapStandIn.install();
        // a new process: nothing kept from an earlier run of the app in this JVM
        BroadcastSender.clearApplicationState(app);
        // animation frames come as time passes (16 ms apart), not all at once when the looper idles
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** The database of a fresh install (no vehicle, no user), then the placeholder vehicle the app's start makes on it. */
    public static void clearDatabase() {
        io.realm.Realm realm = AccountSession.openRealm();
        realm.beginTransaction();
        realm.where(Trip.class).findAll().deleteAllFromRealm();
        realm.where(UserProfile.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        AccountSession.currentUser = null;
        VehicleDatabase.resetDatabase();
    }

    /** The vehicle's radio, A2DP-connected, answering the app's own API version. */
    public UnitStandIn registerRadio() throws Exception {
        return registerRadio(RadioConfigs.getApiVersion());
    }

    public UnitStandIn registerRadio(String apiVersion) throws Exception {
        radio = registerRadio(app, apiVersion);
        // A new process's radio manager schedules its first connect; the JVM keeps one manager,
        // whose retry chain may have ended with an earlier test's looper or radio.
        RadioManager manager = (RadioManager) field(RadioManager.class, "instance").get(null);
        if (manager != null) manager.scheduleConnect();
        return radio;
    }

    /** The vehicle's radio answering the given API version, its configuration stored for the radio SDK. */
    public static UnitStandIn registerRadio(Application app, String apiVersion) throws Exception {
        String configuration = RadioConfigs.readConfig(RadioConfigs.getLatestConfig());
        RadioConfigs.putPreference("DQObject-" + UnitStandIn.RADIO_SERIAL, configuration);
        return UnitStandIn.registerRadio(app, configuration, apiVersion);
    }

    @Override
    protected void after() {
        close();
    }

    /** Ends the run as the process would end: the activities are destroyed, the stand-ins stop. */
    @Override
    public void close() {
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = running.get(i);
            (i == running.size() - 1 ? c.pause().stop() : c).destroy();
        }
        running.clear();
        store.close();
        MapStandIn.uninstall();
        if (radio != null) radio.close();
    }

    /** The main screen, as the start opens it after its notices. */
    public MainActivity startMain() {
        MainActivity main = start(new Intent(app, MainActivity.class));
        idle(600);
        return main;
    }

    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Activity top = top();
        if (top != null && !top.isFinishing()) controller(top).pause().stop();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : new ArrayList<>(running)) c.get().finish();
            windDown();
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            started.add(intent);
            ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
            running.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs another app with a launcher activity; returns that activity. */
    public ComponentName install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    /** The user leaves the activity in front for a moment and comes back to it. */
    public void leaveAndReturn() {
        controller(top()).pause().stop().restart().resume();
    }

    /** The activity in front, or null when none is left. */
    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : running) if (c.get() == activity) return c;
        throw new AssertionError("not running: " + activity);
    }

    /** Lets the given time pass, on the main looper and in real time for the background threads. */
    public void idle(long millis) {
        for (long t = 0; t < millis; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            drawFrame();
            sleep(25);
            pump();
        }
    }

    /** Draws the screen as the display would (Robolectric does no drawing of its own), so that animations run on. */
    private void drawFrame() {
        Activity top = top();
        if (top == null || top.getWindow().getDecorView().getWidth() == 0) return;
        View screen = top.getWindow().getDecorView();
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
            frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        for (View window : windows()) window.draw(canvas);
    }

    public void waitFor(BooleanSupplier condition) {
        waitFor(condition, this::idle);
    }

    /** For the SDK-level tests: the main looper runs in real time until the condition holds. */
    public static void await(BooleanSupplier condition) {
        waitFor(condition, AppHost::runLooper);
    }

    /** Lets time pass, 50 ms a step, until the condition holds; fails after 30 s. */
    private static void waitFor(BooleanSupplier condition, LongConsumer idle) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) idle.accept(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** For the SDK-level tests: lets the given time pass in real time, the main looper running in 5 ms steps. */
    public static void runLooper(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            sleep(5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The section the main screen shows. */
    public Fragment shown() {
        return ((FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /** The dialog of the given tag, the activity's in front or its section's. */
    public DialogFragment dialog(String tag) {
        Fragment dialog = ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag(tag);
        return (DialogFragment) (dialog != null ? dialog : shown().getChildFragmentManager().findFragmentByTag(tag));
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The last intent that left the app, or an empty one. */
    public Intent lastLeft() {
        return leftTheApp.isEmpty() ? new Intent() : leftTheApp.get(leftTheApp.size() - 1);
    }

    /** A tap, and the time a user takes before the next one (the app's debouncer drops taps within 500 ms). */
    public void click(int id) {
        click(top().findViewById(id));
    }

    public void click(View view) {
        view.performClick();
        idle(600);
    }

    /** The user touches the view's middle and lets go, as a finger would. */
    public void tap(View view) {
        touch(view, view.getWidth() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        idle(600);
    }

    /** The user drags the seek bar's thumb to x and lets go. */
    public void drag(SeekBar bar, float x) {
        touch(bar, x, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        idle(100);
    }

    private static void touch(View view, float x, int... actions) {
        long now = SystemClock.uptimeMillis();
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The user taps the row of the list that shows the label; returns the row. */
    public View tapRow(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!views(row, v -> v instanceof TextView && label.contentEquals(((TextView) v).getText())).isEmpty()) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle(600);
                return row;
            }
        }
        throw new AssertionError("no row " + label + " in " + visibleText());
    }

    /** The views of the tree that match, the root first. */
    public static List<View> views(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), match));
        return found;
    }

    /** A field, open to the test: the app keeps its one instances in static fields. */
    public static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The process forgets the instance it keeps in the static field, as a new process would. */
    public static void forget(Class<?> type, String name) throws ReflectiveOperationException {
        field(type, name).set(null, null);
    }

    /** An image file's bytes: one colour, the given size. */
    public static byte[] image(int width, int height, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /** Starts what the app asked for and winds down the activities that finished. */
    private void pump() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
                if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                    next.setClassName(app, info.activityInfo.name);
                }
            }
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                start(next);
            } else {
                leftTheApp.add(next);
            }
        }
        windDown();
    }

    private void windDown() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                boolean wasInFront = c.get() == top();
                running.remove(c);
                c.pause().stop().destroy();
                Activity below = top();
                if (wasInFront && below != null && !below.isFinishing()) controller(below).restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The windows of the activity in front: its own and those of its dialogs. */
    public List<View> windows() {
        List<View> views = new ArrayList<>();
        Activity top = top();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (View root : new ArrayList<>((List<View>) field(global.getClass(), "mViews").get(global))) {
                if (root.getVisibility() == View.VISIBLE && root.getWidth() > 0 && activityOf(root.getContext()) == top) views.add(root);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        views.remove(top.getWindow().getDecorView());
        views.add(0, top.getWindow().getDecorView());
        return views;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The texts the user sees, one per line, windows in front last. */
    public String visibleText() {
        StringBuilder text = new StringBuilder();
        for (View window : windows()) collectText(window, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Saves the screen as dir/name.png (windows drawn in order, dialogs centred) and dir/name.txt. */
    public void save(File dir, String name) throws IOException {
        List<View> windows = windows();
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            if (window != screen && (window.getWidth() < screen.getWidth() || window.getHeight() < screen.getHeight())) {
                canvas.drawColor(0x99000000);
            }
            int save = canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        dir.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Files.write(new File(dir, name + ".txt").toPath(), visibleText().getBytes(StandardCharsets.UTF_8));
    }
}
