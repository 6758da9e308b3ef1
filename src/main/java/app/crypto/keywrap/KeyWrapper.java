/*
 * Wraps one key under another with a JCA Cipher built once per instance from the given
 * transformation, and returns the wrapped bytes as Base64 text. Checked exceptions from creating
 * the cipher or wrapping go through rethrow, so they reach callers without being declared.
 */
package app.crypto.keywrap;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;

public final class KeyWrapper {

    private final String transformation;
    private final Cipher cipher;

    static {
        new Companion();
    }

    public KeyWrapper(String transformation) {
        try {
            this.transformation = transformation;
            Cipher instance = Cipher.getInstance(this.transformation);
            this.cipher = instance;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final String wrapKey(Key keyToBeWrapped, Key wrappingKey) {
        try {
            // Every call runs init again on the same Cipher, so the wrapping key can change from
            // one call to the next.
            this.cipher.init(Cipher.WRAP_MODE, wrappingKey);
            // Base64.DEFAULT breaks long output into lines.
            return Base64.encodeToString(this.cipher.wrap(keyToBeWrapped), Base64.DEFAULT);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static final class Companion {

        private Companion() {
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
