/*
 * Keeps one RSA key pair in the Android Keystore under a fixed alias and uses its public key,
 * through cipher, to wrap a randomly generated AES app key, caching the wrapped string in default
 * shared preferences. Callers get the single instance from obtain and then call
 * getEncryptedAppKey. On its first run that method makes the AES key with generateKey, creates the
 * key pair with createKeyPair if getKey finds none, and stores the result. createKeyPair takes the
 * KeyGenParameterSpec path on API 23 and up and the KeyPairGeneratorSpec path below that.
 */
package app.crypto.keywrap

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import androidx.annotation.RequiresApi

import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Calendar

import javax.crypto.KeyGenerator
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class KeyStoreHelper private constructor(private val context: Context) {

    companion object {
        private const val WRAPPING_KEY_PAIR_ALIAS = "ENCRYPTION_APP_KEY_ALIAS"
        private const val ENCRYPTED_APP_KEY = "ENCRYPTED_APP_KEY"

        private val lock = Any()
        private var instance: KeyStoreHelper? = null

        /**
         * Creates the instance on the first call while holding lock; later calls return it and
         * ignore their context argument, so the first context passed is the one kept.
         */
        fun obtain(context: Context): KeyStoreHelper = synchronized(lock) {
            if (instance == null) {
                instance = KeyStoreHelper(context)
            }

            instance!!
        }
    }

    /**
     * Loaded once at construction; loading AndroidKeyStore with a null parameter needs no stream
     * or password.
     */
    private val keyStore: KeyStore = loadKeyStore()
    private val keyguardManager: KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val _cipher = KeyWrapper("AES/CBC/PKCS7Padding")
    /**
     * Wraps the app key with the key pair's public key; its transformation matches the PKCS1
     * padding set when the pair is generated.
     */
    private val cipher = KeyWrapper("RSA/ECB/PKCS1Padding")

    private fun loadKeyStore(): KeyStore {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        return ks
    }

    private fun getEncryptionKey(): Key {
        // Returns the public key of the wrapping pair (keyType 1). On first use it generates an
        // unprotected pair and reads it back, so the !! relies on generation having stored the
        // pair under the alias.
        return getKey(WRAPPING_KEY_PAIR_ALIAS, 1) ?: run {
            createKeyPair(WRAPPING_KEY_PAIR_ALIAS, false)
            getKey(WRAPPING_KEY_PAIR_ALIAS, 1)!!
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun initLegacyKeyPair(gen: KeyPairGenerator, alias: String, protectKeyPair: Boolean) {
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // The certificate is valid from now for 20 years, so a pair created in year N expires in
        // year N+20.
        end.add(Calendar.YEAR, 20)

        val builder = KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(X500Principal("CN=${alias}, OU=Example Unit, O=Example Company, C=IT, STREET=Example Street"))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())

        // Encryption at rest is required only when it is asked for and the device has a secure
        // lock screen; otherwise the pair is stored without it.
        if (protectKeyPair && keyguardManager.isKeyguardSecure()) {
            builder.setEncryptionRequired()
        }

        gen.initialize(builder.build())
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun initKeyPairGenerator(gen: KeyPairGenerator, alias: String, protectKeyPair: Boolean) {
        // ECB with PKCS1 padding matches cipher's RSA/ECB/PKCS1Padding transformation; with
        // protectKeyPair true, using the key requires user authentication.
        val builder = KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(protectKeyPair)
        gen.initialize(builder.build())
    }

    fun getEncryptedAppKey(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        var encryptedAppKey = prefs.getString(ENCRYPTED_APP_KEY, "")!!
        // An empty string, which is the default when nothing is stored, triggers first-time setup;
        // later calls return the cached string without touching the Keystore.
        if (encryptedAppKey.isEmpty()) {
            val appKey = generateKey()
            encryptedAppKey = cipher.wrapKey(appKey, getEncryptionKey())
            prefs.edit().putString(ENCRYPTED_APP_KEY, encryptedAppKey).apply()
        }
        return encryptedAppKey
    }
    fun getKeyPair(alias: String, passwordChars: CharArray? = null): KeyPair? {
        val privateKey: PrivateKey? = keyStore.getKey(alias, passwordChars) as PrivateKey?
        val publicKey: PublicKey? = keyStore.getCertificate(alias)?.publicKey
        // Null unless both the private key and the certificate's public key exist under the alias.
        return if (privateKey != null && publicKey != null) KeyPair(publicKey, privateKey) else null
    }

    @Synchronized
    fun createKeyPair(alias: String, protectKeyPair: Boolean): KeyPair {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initKeyPairGenerator(generator, alias, protectKeyPair)
        } else {
            initLegacyKeyPair(generator, alias, protectKeyPair)
        }

        return generator.generateKeyPair()
    }

    @Synchronized
    fun generateKey(password: String? = null): Key {
        return if (password != null) {
            // Each call draws a fresh 32-byte salt that is not returned, so two calls with the
            // same password yield different keys.
            val salt = ByteArray(32)
            SecureRandom().nextBytes(salt) //getting random bytes form Securerandom and generate the cryptographic salt from these bytes
            // Uses 1000 PBKDF2 iterations with a 256-bit output, so the 32 derived bytes become
            // the AES key.
            val keySpec = PBEKeySpec(password.toCharArray(), salt, 1000, 256)
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            SecretKeySpec(factory.generateSecret(keySpec).encoded, "AES")
        } else {
            // Without a password, the key size is the provider's AES default.
            val generator = KeyGenerator.getInstance("AES")
            generator.generateKey()
        }
    }

    /**
     * keyType 1 selects the public key and any other value selects the private key; a missing pair
     * gives null.
     */
    private fun getKey(alias: String, keyType: Int): Key? = getKeyPair(alias).run {
        if (keyType == 1) this?.public else this?.private
    }
}
