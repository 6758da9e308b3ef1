package com.dralelix.sdk.core;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session cipher that the key exchange sets up: AES/CBC with the agreed key and IV, each message
 * on its own, zero-padded to whole 16-byte blocks. Returns null when the cipher fails.
 */
class AesCipher implements Codec {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    AesCipher(byte[] key, byte[] iv) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    @Override
    public byte[] encode(byte[] msg) {
        return run(Cipher.ENCRYPT_MODE, Arrays.copyOf(msg, (msg.length + 15) / 16 * 16));
    }

    @Override
    public byte[] decode(byte[] msg) {
        return msg.length % 16 != 0 ? null : run(Cipher.DECRYPT_MODE, msg);
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
