/*
 * Static checks that throw with the caller's message; checkEquals appends both numbers, so
 * ("size", 3, 4) gives "size (expected 3, was 4)".
 */
package common.check;

/**
 * Argument and state checks that fail with the given message.
 */
public final class ColorArrayCheck {

    private ColorArrayCheck() {
    }

    public static void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Throws whenever the two flags differ, in either direction.
     */
    public static void checkState(String message, boolean expected, boolean actual) {
        if (expected != actual) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkEquals(String message, int expected, int actual) {
        if (expected != actual) {
            throw new IllegalArgumentException(message + " (expected " + expected + ", was " + actual + ")");
        }
    }
}
