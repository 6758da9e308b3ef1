/*
 * Immutable value object pairing badge title and description string resources with a visibility
 * flag and a placement slot.
 */
package app.drive.data;

import androidx.annotation.IntRange;
import androidx.annotation.StringRes;

public class BadgeInfo {

    @StringRes
    public final int titleRes;

    @StringRes
    public final int descriptionRes;

    public final boolean visible;

    /**
     * The 1 to 6 range is only a lint annotation; the constructor stores any int without checking
     * it.
     */
    @IntRange(from = 1, to = 6)
    public final int placement;

    public BadgeInfo(@StringRes int titleRes, @StringRes int descriptionRes, boolean visible, @IntRange(from = 1, to = 6) int placement) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.visible = visible;
        this.placement = placement;
    }
}
