package app.timeline.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Marker bitmaps of the trip map, made from the app's marker images.
 */
public class MarkerIconFactory {

    public static Bitmap createIcon(Context context, int iconResId) {
        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }
}
