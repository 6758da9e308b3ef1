/*
 * TypefaceCache maps style numbers or family names to Typeface objects and creates each family
 * only once. Later lookups of the same name return the instance stored in a static map.
 */
package app.storage;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {

    private static Map<String, Typeface> cache = new HashMap<>(4);

    /**
     * Maps 1, 2 and 3 to the medium, light and plain sans-serif families; 0 and any other value,
     * for example 7, fall back to sans-serif-regular.
     */
    public static Typeface getTypefaceByStyle(int style) {
        String name;
        switch (style) {
            case 1:
                name = "sans-serif-medium";
                break;
            case 2:
                name = "sans-serif-light";
                break;
            case 3:
                name = "sans-serif";
                break;
            case 0:
            default:
                name = "sans-serif-regular";
                break;
        }
        return loadTypeface(name);
    }

    public static Typeface getTypefaceByName(String name) {
        return loadTypeface(name);
    }

    private static Typeface loadTypeface(String typefaceName) {
        // Keyed by family name, so getTypefaceByStyle(2) and getTypefaceByName("sans-serif-light")
        // share one entry.
        Typeface cached = cache.get(typefaceName);
        if (cached == null) {
            // The style argument of getTypefaceByStyle only chooses the family name.
            cached = Typeface.create(typefaceName, Typeface.NORMAL);
            cache.put(typefaceName, cached);
        }
        return cached;
    }
}
