package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import app.log.AppPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image decoding, and the custom background picked in the general settings, decoded once and kept
 * until released.
 */
public final class ImageUtils {

    private static Bitmap background;

    private ImageUtils() {
    }

    /**
     * Decodes the image behind uri, sampled down while it stays at least as large as the screen.
     * Returns null when the content is not an image.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= screen.widthPixels
                && options.outHeight / (options.inSampleSize * 2) >= screen.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to read
            }
        }
    }

    /**
     * The uri of the custom background stored by the general settings, or null when none is.
     */
    public static Uri getDefaultImageLocation(Context context) {
        String uri = AppPreferences.getInstance(context).getString("eu.jalvirix.dailycompanion.CUSTOM_BG_URI_PREF", "");
        return uri.isEmpty() ? null : Uri.parse(uri);
    }

    /**
     * The background bitmap, decoded from uri when none is kept; null when it cannot be decoded.
     */
    public static synchronized Bitmap resolveImage(Context context, Uri uri) {
        if ((background == null || background.isRecycled()) && uri != null) {
            try {
                background = decodeBitmap(context, uri);
            } catch (FileNotFoundException | SecurityException e) {
                background = null;
            }
        }
        return background;
    }

    public static synchronized Bitmap getBackgroundBitmap() {
        return background;
    }

    /**
     * Recycles the kept background, so views must no longer show it; the next resolveImage decodes
     * the stored image again.
     */
    public static synchronized void releaseBackground() {
        if (background != null) {
            background.recycle();
            background = null;
        }
    }

    /**
     * The vehicle picture stored for vin, or null when path names no file. The path is what
     * VehicleDatabase.setRegister keeps in the vehicle's category.
     */
    public static String resolveImagePath(String path, String vin) {
        return path != null && new File(path).isFile() ? path : null;
    }
}
