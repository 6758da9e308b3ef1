package app.storage;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.AppConstants;
import app.dialog.generic.GenericDialogFragment;
import app.log.AppPreferences;
import app.model.AccountSession;
import app.model.Trip;
import app.model.UserProfile;
import app.music.query.MusicListLoader;

import com.dorvera.businessup.R;
import com.viewpagerindicator.CirclePageIndicator;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.activity.ElementalActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PayAttention;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import eu.jalvirix.dailycompanion.sections.TutorialDialogFragment;
import eu.jalvirix.dailycompanion.sections.settings.SettingsPagerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's hub: local broadcasts (among them the navigation requests that MainActivity turns into
 * sections and dialogs), dialogs, other apps, formatting, files and images, and the session state
 * kept while the app runs.
 */
public final class BroadcastSender {

    /** Opens the fragment named by EXTRA_FRAGMENT_CLASS in the main container. */
    public static final String ACTION_OPEN_FRAGMENT = "eu.jalvirix.dailycompanion.ACTION_OPEN_FRAGMENT";
    /** Shows the dialog fragment named by EXTRA_SECTION_CLASS. */
    public static final String ACTION_OPEN_SECTION = "eu.jalvirix.dailycompanion.ACTION_OPEN_SECTION";
    public static final String EXTRA_FRAGMENT_CLASS = "EXTRA_FRAGMENT_CLASS";
    public static final String EXTRA_FRAGMENT_ARGS = "EXTRA_FRAGMENT_ARGS";
    public static final String EXTRA_FRAME_TYPE = "EXTRA_FRAME_TYPE";
    /** When true, the fragment opens even while the debouncer holds taps back. */
    public static final String EXTRA_INTERACTION_ALLOWED = "EXTRA_INTERACTION_ALLOWED";
    public static final String EXTRA_SECTION_CLASS = "EXTRA_SECTION_CLASS";
    public static final String EXTRA_SECTION_ARGS = "EXTRA_SECTION_ARGS";
    public static final String EXTRA_SECTION_TAG = "EXTRA_SECTION_TAG";

    private static final String FILE_PROVIDER = "eu.jalvirix.dailycompanion.fileprovider";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    private static final int RADIO_VERSION_DIALOG_ID = 90;

    /** Set when a logout starts, cleared once the trip end of that logout was posted. */
    public static volatile boolean logoutStarting;
    public static volatile boolean logoutComplete;

    private static Context appContext;
    private static int selectedTab = -1;
    private static final Map<String, SimpleDateFormat> dateFormats = new HashMap<>();

    private BroadcastSender() {
    }

    /**
     * Keeps the application context, for the members that take none, and starts with no logout in
     * progress.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        logoutStarting = false;
        logoutComplete = false;
    }

    // --- broadcasts and navigation

    /** Sends action with extras (which may be null) to the app's local receivers. */
    public static void send(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Tells the listeners of help requests whether help is requested. */
    public static void sendHelpRequestChanged(Context context, boolean requested) {
        Bundle extras = new Bundle();
        extras.putBoolean("eu.jalvirix.dailycompanion.ON_CHANGE_BROADCAST_BOOLEAN_FIELD", requested);
        send(context, "eu.jalvirix.dailycompanion.ON_HELP_REQUEST_CHANGE_BROADCAST", extras);
    }

    public static void openSection(Context context, Class<?> fragmentClass, Bundle args) {
        openSection(context, fragmentClass, args, null);
    }

    /**
     * Asks MainActivity to put a new fragment of fragmentClass, with args, on top of the main
     * container.
     */
    public static void openSection(Context context, Class<?> fragmentClass, Bundle args, BaseActivity.FrameType frameType) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        extras.putBundle(EXTRA_FRAGMENT_ARGS, args);
        extras.putSerializable(EXTRA_FRAME_TYPE, frameType);
        send(context, ACTION_OPEN_FRAGMENT, extras);
    }

    /** Asks MainActivity to show a new dialog of dialogClass, a BaseDialogFragment, under tag. */
    public static void showDialogFragment(Context context, Class<?> dialogClass, Bundle args, String tag) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_SECTION_CLASS, dialogClass.getName());
        extras.putBundle(EXTRA_SECTION_ARGS, args);
        extras.putString(EXTRA_SECTION_TAG, tag);
        send(context, ACTION_OPEN_SECTION, extras);
    }

    public static void dismissHelpDialog(Context context) {
        send(context, "ON_HELP_LAYOUT_DISMISSED", null);
    }

    /** Opens the settings on their audio page. */
    public static void openAudioSettings(Context context) {
        openSection(context, TabbedSectionFragment.class,
                TabbedSectionFragment.createArgumentsWithStartPage(0, SettingsPagerAdapter.class.getCanonicalName(), 2),
                BaseActivity.FrameType.ONLY_BACK);
    }

    /**
     * The tutorial. closeOnBack makes back leave the app; closeToLogin goes on to the safety notice
     * when it is closed.
     */
    public static DialogFragment createTutorialDialog(boolean closeOnBack, boolean closeToLogin) {
        Bundle args = new Bundle();
        args.putBoolean("onBackClose", closeOnBack);
        args.putBoolean("onCloseLaunchLoginActivity", closeToLogin);
        TutorialDialogFragment dialog = new TutorialDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Tells which side to update when the radio's software and this app do not match; its month
     * box silences the check for a month.
     */
    public static GenericDialogFragment createRadioVersionDialog(boolean isRsdkGreaterThanFirmware) {
        return GenericDialogFragment.newInstance(-892, RADIO_VERSION_DIALOG_ID, R.string.radio_version_dialog_title,
                isRsdkGreaterThanFirmware ? R.string.radio_version_update_radio_msg : R.string.radio_version_update_app_msg,
                R.string.radio_version_dialog_ok, 0);
    }

    /** Restarts from the safety notice, on a new task. */
    public static void openLoginScreen(Activity activity) {
        Intent intent = new Intent(activity, PayAttention.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // --- other apps

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /** The store's page of the package, in the store app or else in the browser. */
    public static void openStorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(STORE_PAGE + packageName));
            context.startActivity(intent);
        }
    }

    /** Composes a mail; attachmentPath, body, subject and recipients may each be null. */
    public static void sendMail(Activity activity, String attachmentPath, String body, String subject, String[] recipients) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachmentPath != null) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, FILE_PROVIDER, new File(attachmentPath)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Hands the position to the truck navigation app. */
    public static void showLocationOnMap(Context context, String latitude, String longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude));
        intent.setPackage(AppConstants.truckPackageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Like showLocationOnMap, rounded to two decimals (about a kilometre). */
    public static void showApproximateLocation(Context context, String latitude, String longitude) {
        showLocationOnMap(context, String.format(Locale.US, "%.2f", Double.parseDouble(latitude)),
                String.format(Locale.US, "%.2f", Double.parseDouble(longitude)));
    }

    // --- state

    /** False on first launch and after an update of the app's API version. */
    public static boolean canSkipTutorial(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        return !prefs.getBoolean("IS_FIRST_TIME_LAUNCH", true)
                && !prefs.getBoolean(ElementalActivity.versionUpdateKey, false);
    }

    /** False once MainActivity marked the session expired. */
    public static boolean isSessionValid(Context context) {
        return !AppPreferences.getInstance(context).getBoolean("IS_SESSION_EXPIRED", false);
    }

    /** True when the current user has a vehicle with a real VIN. */
    public static boolean hasUserVehicles(Context context) {
        UserProfile user = AccountSession.getCurrentUser();
        if (user != null && user.getVinContainers() != null) {
            for (Trip vehicle : user.getVinContainers()) {
                if (isValidVin(vehicle.getRemoteId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the parked position can be located, that is fine location is granted. */
    public static boolean isLocationRequired() {
        return appContext != null && PermissionUtil.INSTANCE.hasPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isOffline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

    /** An id the radio reported: capital letters and digits (not the placeholder, not "---"). */
    public static boolean isValidVin(String vin) {
        return vin != null && vin.matches("[A-Z0-9]+");
    }

    public static void clearSession() {
        DailyApplication.setSessionToken(null);
    }

    /** Forgets what was kept for the running app: the selected tab, logout flags and DSE recipients. */
    public static void clearApplicationState(Context context) {
        clearSelectedTab();
        logoutStarting = false;
        logoutComplete = false;
        DailyApplication.getRecipients().clear();
    }

    /** The multimedia tab to show on the next open, -1 for none. */
    public static int getSelectedTab() {
        return selectedTab;
    }

    public static void setSelectedTab(int tab) {
        selectedTab = tab;
    }

    public static void clearSelectedTab() {
        selectedTab = -1;
    }

    /**
     * Empties the extended dashboard: every widget slot and the chosen layout page; an open
     * dashboard refreshes when it shows again.
     */
    public static void sendResetExtDash(Context context) {
        SharedPreferences.Editor editor = AppPreferences.getInstance(context).edit();
        // three layout pages of two containers each
        for (int i = 0; i < 6; i++) {
            editor.remove(AppConstants.dashboardWidgetKey + i);
        }
        editor.remove(AppConstants.dashboardLayoutTypeKey);
        editor.apply();
        DailyApplication.setDataRefreshing(true);
    }

    // --- views

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow((focus != null ? focus : activity.getWindow().getDecorView()).getWindowToken(), 0);
    }

    /** Dots for a light (onDark false) or a dark (onDark true) background. */
    public static void styleIndicator(Context context, CirclePageIndicator indicator, boolean onDark) {
        indicator.setFillColor(onDark ? Color.WHITE : Color.DKGRAY);
        indicator.setPageColor(onDark ? 0x66FFFFFF : 0x66000000);
    }

    /** Makes the logo half as wide as the screen. */
    public static void adjustLogo(View logo, Resources resources) {
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        params.width = resources.getDisplayMetrics().widthPixels / 2;
        logo.setLayoutParams(params);
    }

    /** A handler of the main thread. */
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    // --- formatting

    /** Date in the pattern and the current language, "---" without a date. */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "---";
        }
        synchronized (dateFormats) {
            SimpleDateFormat format = dateFormats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, Locale.getDefault());
                dateFormats.put(pattern, format);
            }
            return format.format(date);
        }
    }

    public static String formatDate(Date date, DateFormatType type) {
        return formatDate(date, type.getPattern());
    }

    /** Drops the date formats, so that they follow a new language. */
    public static void reloadResources() {
        synchronized (dateFormats) {
            dateFormats.clear();
        }
    }

    /** "name - VIN", with the date on a second line when there is one. */
    public static String formatVehicleTitle(String title, String vin, String date) {
        String header = title == null || title.isEmpty() ? vin : title + " - " + vin;
        return date == null ? header : header + "\n" + date;
    }

    public static String localeCode(Locale locale) {
        return locale.getLanguage();
    }

    /** The media store category that lists a browsing category; folders list all tracks. */
    public static MusicListLoader.Category toCategory(AppConstants.MediaCategory category) {
        switch (category) {
            case ALBUM:
                return MusicListLoader.Category.ALBUMS;
            case ARTIST:
                return MusicListLoader.Category.ARTISTS;
            case GENRE:
                return MusicListLoader.Category.GENRES;
            case PLAYLIST:
                return MusicListLoader.Category.PLAYLIST;
            default:
                return MusicListLoader.Category.ALL;
        }
    }

    // --- files and images

    /** The picture file of the vehicle, created when missing. */
    public static File createPictureFile(Context context, String vin) throws IOException {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(folder != null ? folder : context.getFilesDir(), "vehicle_" + vin + ".jpg");
        file.createNewFile();
        return file;
    }

    /**
     * The picture scaled to width and height; 0 for one of them keeps the aspect ratio. Null when
     * the file holds no image.
     */
    public static Bitmap resizeBitmap(File file, int width, int height, boolean filter) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(file.getPath(), options);
        if (source == null || (width <= 0 && height <= 0)) {
            return source;
        }
        int targetWidth = width > 0 ? width : source.getWidth() * height / source.getHeight();
        int targetHeight = height > 0 ? height : source.getHeight() * targetWidth / source.getWidth();
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, filter);
    }

    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP
    };

    /** Copies orientation, date, camera and position; destination.saveAttributes() writes them. */
    public static void copyExifAttributes(ExifInterface source, ExifInterface destination) {
        for (String tag : EXIF_TAGS) {
            String value = source.getAttribute(tag);
            if (value != null) {
                destination.setAttribute(tag, value);
            }
        }
    }

    /** The picture cut to the shape and size of the mask drawable. */
    public static Bitmap loadAvatarBitmap(Resources resources, String path, int maskResId) throws IOException {
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null) {
            throw new FileNotFoundException(path);
        }
        Drawable mask = resources.getDrawable(maskResId, null);
        int width = mask.getIntrinsicWidth() > 0 ? mask.getIntrinsicWidth() : picture.getWidth();
        int height = mask.getIntrinsicHeight() > 0 ? mask.getIntrinsicHeight() : picture.getHeight();
        Bitmap avatar = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), paint);
        return avatar;
    }

    /** The file path behind a picked picture, or null when the provider names none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** A path for an exported file in the app's folder of that name, which is created. */
    public static String getExportFilePath(Context context, String folderName, String fileName) {
        File folder = context.getExternalFilesDir(folderName);
        if (folder == null) {
            folder = new File(context.getFilesDir(), folderName);
        }
        folder.mkdirs();
        return new File(folder, fileName).getAbsolutePath();
    }

    public static JSONObject readAssetJson(String name, Context context) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(name + " is no JSON object", e);
        } finally {
            in.close();
        }
    }
}
