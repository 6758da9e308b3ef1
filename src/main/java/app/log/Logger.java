/*
 * Static logger gated by a numeric level: each gated method runs its body only when level is at
 * least that method's threshold. The body resolves a tag, which is the static tag if one is set,
 * or else the given string or the caller's simple class name. The message gets the caller's name
 * as a prefix only when a static tag is set.
 */
package app.log;

// Output is disabled: the methods only build the tag and the message.
public class Logger {

	public static String tag;
	/**
	 * The default of 5 exceeds every threshold, so every gated method runs its body; a level of 0
	 * skips them all.
	 */
	public static int level = 5;

	/**
	 * Comparisons use >=, so a lower threshold passes at more level settings; logDebug shares the
	 * INFO threshold.
	 */
	private static final int LEVEL_VERBOSE = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_WARNING = 3;
	private static final int LEVEL_ERROR = 4;

	private static String tagOrDefault(String defaultTag) {
		return tag != null ? tag : defaultTag;
	}

	private static String tagOrDefault(Object ctx) {
		// A null ctx falls back to "no-tag".
		String defaultTag = ctx != null ? ctx.getClass().getSimpleName() : "no-tag";
		return tag != null ? tag : defaultTag;
	}

	/**
	 * The prefix is added only under a global tag, which alone wouldn't identify the caller.
	 * Example: tag "App", t "Net" and msg "down" give the message "Net : down".
	 */
	private static String withTag(String t, String msg) {
		return tag != null ? t + " : " + msg : msg;
	}

	private static String withObjectTag(Object ctx, String msg) {
		String t = ctx != null ? ctx.getClass().getSimpleName() : "no-tag";
		return tag != null ? t + " : " + msg : msg;
	}

	public static void logDebug(Object ctx, String msg) {
		if (level >= LEVEL_INFO) {
			String t = tagOrDefault(ctx);
			String m = withObjectTag(ctx, msg);
		}
	}

	public static void logError(String t, String msg) {

		if (level >= LEVEL_ERROR) {
			String tt = tagOrDefault(t);
			String m = withTag(t, msg);
		}
	}

	/**
	 * Uses the VERBOSE threshold, while logExceptionInfo uses INFO.
	 */
	public static void logException(Object ctx, String msg, Throwable t) {

		if (level >= LEVEL_VERBOSE) {
			String tt = tagOrDefault(ctx);
			msg = withObjectTag(ctx, msg);
		}
	}

	public static void logExceptionInfo(Object ctx, String msg, Throwable t) {

		if (level >= LEVEL_INFO) {
			String tt = tagOrDefault(ctx);
			msg = withObjectTag(ctx, msg);
		}
	}

	public static void logInfo(String t, String msg) {
		if (level >= LEVEL_INFO) {
			String tt = tagOrDefault(t);
			String m = withTag(t, msg);
		}
	}

	/**
	 * Both logSilent overloads ignore their arguments at every level.
	 */
	public static void logSilent(Object ctx, String msg) {
	}

	public static void logSilent(String t, String msg) {
	}

	public static void logVerbose(String t, String msg) {
		if (level >= LEVEL_VERBOSE) {
			t = tagOrDefault(t);
		}
	}

	public static void logWarning(Object ctx, String msg) {

		if (level >= LEVEL_WARNING) {
			String t = tagOrDefault(ctx);
			String m = withObjectTag(ctx, msg);
		}
	}

	public static void logWarning(String t, String msg) {

		if (level >= LEVEL_WARNING) {
			String tt = tagOrDefault(t);
			String m = withTag(t, msg);
		}
	}
}
