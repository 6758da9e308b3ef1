package app.crypto.keywrap;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;

public final class KeyWrapper {

    private final String transformation;
    /**
     * One Cipher is shared by every wrapKey call and re-initialised by each one, so calls made at
     * the same time on one instance would overwrite each other's key.
     */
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
            // Checked exceptions from getInstance, such as an unknown transformation, reach the
            // caller as they are, without a wrapper.
            throw rethrow(e);
        }
    }

    public final String wrapKey(Key keyToBeWrapped, Key wrappingKey) {
        try {
            // mode 3 is Cipher.WRAP_MODE
            this.cipher.init(3, wrappingKey);
            // Flag 0 is Base64.DEFAULT, which breaks long output into lines.
            String encodeToString = Base64.encodeToString(this.cipher.wrap(keyToBeWrapped), 0);
            return encodeToString;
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
