/*
 * Checks that KeyStoreHelper's encrypted app key is an AES key wrapped with RSA and PKCS#1 padding
 * under the key pair stored as ENCRYPTION_APP_KEY_ALIAS, then Base64-encoded, by unwrapping it
 * with that pair's private key.
 */
package app.crypto.keywrap;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.security.Key;
import java.security.KeyPair;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {

    @Test
    public void appKeyIsWrappedUnderTheKeyStorePairAndUnwrapsAgain() throws Exception {
        KeyStoreHelper helper = KeyStoreHelper.Companion.obtain(RuntimeEnvironment.getApplication());

        String wrapped = helper.getEncryptedAppKey();

        KeyPair pair = helper.getKeyPair("ENCRYPTION_APP_KEY_ALIAS", null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.UNWRAP_MODE, pair.getPrivate());
        Key appKey = cipher.unwrap(Base64.decode(wrapped, Base64.DEFAULT), "AES", Cipher.SECRET_KEY);
        assertEquals("AES", appKey.getAlgorithm());
        // PKCS#1 v1.5 padding is random, so an equal string on the second call shows the wrapped
        // key is kept, not wrapped anew.
        assertEquals(wrapped, helper.getEncryptedAppKey());
    }
}
