/*
 * Looks up localized strings and formats them with the given arguments. When the arguments don't
 * fit the resource's format specifiers, it falls back to the unformatted resource text.
 */
package app.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class StringResourcesKt {

  /**
   * Uses the application singleton as the context, so callers need no context of their own.
   */
  public static final String getString(int resourceId, Object... formatArgs) {
    DailyApplication application = DailyApplication.getInstance();
    return getStringOrDefault(application, resourceId, Arrays.copyOf(formatArgs, formatArgs.length));
  }

  @NonNull
  public static final String getStringOrDefault(Context context, @StringRes int resourceId,
      Object... formatArgs) {
    String string;
    try {
      string = context.getString(resourceId, Arrays.copyOf(formatArgs, formatArgs.length));
    } catch (IllegalFormatException e) {
      string = context.getString(resourceId);
    }
    return string;
  }
}
