/*
 * Unpacks a 128-byte key block into a list of derived key material. decodeKeyBlock cuts it into
 * four 32-byte blocks and decrypts each with AES/CBC/NoPadding under a fixed key and IV.
 * deriveKeys then copies 8- and 16-byte slices out of those blocks and compares five of them with
 * fixed strings. Only on a full match does it return three arrays: a 64-byte buffer of two AES
 * ciphertexts, a 32-byte key interleaved from a slice and the current time, and a 16-byte slice.
 * Decryption failure or any mismatch gives null. checkOkResponse separately tests whether a
 * Codec-decoded reply starts with "OK".
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteUtils;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class PacketCrypto {

	/**
	 * Each part must hold at least 32 bytes, since slices are read up to offset 32. The result is
	 * null when any check string differs or when encryption throws, in which case the exception is
	 * only printed.
	 */
	private static List<byte[]> deriveKeys(byte[] part1, byte[] part2, byte[] part3, byte[] part4) {
		List<byte[]> out = null;

		byte[] auu = new byte[32];
		byte[] uuid_int = new byte[8];
		byte[] uuid_ext = new byte[8];
		byte[] auu_int = new byte[8];
		byte[] auu_ext = new byte[8];
		byte[] first_part_encryption = new byte[16];
		byte[] second_part_encryption = new byte[16];
		byte[] second_part_encryption2 = new byte[16];
		byte[] int_part_encryption = new byte[16];

		// auu is part1[0..16) followed by part2[8..24), 32 bytes in all, and it later serves as
		// the AES key.
		System.arraycopy(part1, 0, auu, 0, 16);
		System.arraycopy(part2, 8, auu, 16, 16);
		System.arraycopy(part1, 16, second_part_encryption, 0, 8);
		System.arraycopy(part3, 0, second_part_encryption, 8, 8);
		System.arraycopy(part1, 24, first_part_encryption, 0, 8);
		System.arraycopy(part3, 24, first_part_encryption, 8, 8);
		System.arraycopy(part2, 24, int_part_encryption, 0, 8);
		System.arraycopy(part4, 24, int_part_encryption, 8, 8);
		System.arraycopy(part2, 0, uuid_ext, 0, 8);
		System.arraycopy(part3, 8, second_part_encryption2, 0, 8);
		System.arraycopy(part4, 0, second_part_encryption2, 8, 8);
		System.arraycopy(part3, 16, uuid_int, 0, 8);
		System.arraycopy(part4, 16, auu_int, 0, 8);
		System.arraycopy(part4, 8, auu_ext, 0, 8);

		// check auu
		String check = new String(auu);
		String check_uuid_ext = new String(uuid_ext);
		String check_auu_ext = new String(auu_ext);
		String check_uuid_int = new String(uuid_int);
		String check_auu_int = new String(auu_int);
		if (check.equals("AU_!_CU_NI_CURRISPUNNI_PPI_TTIA?") &&
				check_uuid_ext.equals("UUID_ext") &&
				check_auu_ext.equals("uuid_EXT") &&
				check_uuid_int.equals("UUID_int") &&
				check_auu_int.equals("uuid_INT")) {

			long time_gl = System.currentTimeMillis();
			// putLong writes the 8-byte big-endian time into bytes 0 to 7 and leaves bytes 8 to 15
			// zero. After interleaving, the odd positions 17, 19, up to 31 of cryptKeyExt are
			// therefore always zero.
			byte[] array_gl = ByteBuffer.allocate(16).putLong(time_gl).array();
			byte[] cryptKeyInt = interleaveKeys(int_part_encryption, first_part_encryption);
			byte[] cryptKeyExt = interleave(second_part_encryption, array_gl);

			try {				
				// Both ciphertexts use the same IV and key and differ only in the plaintext.
				byte[] cryptedModemPacket1 = encryptAes(second_part_encryption2, auu, cryptKeyInt);
				byte[] cryptedModemPacket2 = encryptAes(second_part_encryption2, auu, cryptKeyExt);

				byte[] both = new byte[64];
				// Only the first 32 bytes of each ciphertext are kept; a 32-byte plaintext is
				// padded to 48 in encryptAes, so its last block is discarded.
				System.arraycopy(cryptedModemPacket1, 0, both, 0, 32);
				System.arraycopy(cryptedModemPacket2, 0, both, 32, 32);

				// packKeys rebuilds the same time-interleaved key as cryptKeyExt. Inserting at
				// index 0 then gives the order: ciphertexts, time key, int_part_encryption.
				out = packKeys(array_gl, second_part_encryption, int_part_encryption);
				out.add(0, both);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return out;
	}

	/**
	 * Even indices take buf1 and odd indices take buf2, so each input needs at least 16 bytes; for
	 * example, out begins buf1[0], buf2[0], buf1[1].
	 */
	private static byte[] interleave(byte[] buf1, byte[] buf2) {
		int j = 0, k = 0;
		byte[] out = new byte[32];
		for (int i = 0; i < 32; i++) {
			if (i % 2 == 0) {
				out[i] = buf1[j];
				j++;
			} else {
				out[i] = buf2[k];
				k++;
			}
		}
		return out;
	}

	/**
	 * With NoPadding the input length must be a multiple of 16, or doFinal throws
	 * IllegalBlockSizeException; the 32-byte blocks always satisfy this.
	 */
	private static byte[] decryptAes(byte[] ciphextext) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] keyBytes = "KEY_PLACEHOLDER_0123456789ABCDEF".getBytes("UTF8");
		byte[] vi = "mysecretpassword".getBytes("UTF8");

		IvParameterSpec ivSpec = new IvParameterSpec(vi);
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
		String xform = "AES/CBC/NoPadding";
		Cipher cipher = Cipher.getInstance(xform);

		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
		return cipher.doFinal(ciphextext);
	}

	private static byte[] encryptAes(byte[] vi, byte[] keyBytes, byte[] plaintext) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidKeyException, InvalidAlgorithmParameterException,
	IllegalBlockSizeException, BadPaddingException {
		IvParameterSpec ivSpec = new IvParameterSpec(vi);
		SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
		String xform = "AES/CBC/NoPadding";
		Cipher cipher = Cipher.getInstance(xform);

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

		// The padding is never zero: 20 bytes get 12 to reach 32, and 32 bytes get a full 16 to
		// reach 48.
		int padding = 16 - plaintext.length % 16;
		return cipher.doFinal(ByteUtils.pad(plaintext, plaintext.length + padding, (byte) 0, false));
	}

	/**
	 * Arrays.copyOfRange pads with zeros past the end, so a 100-byte message still works, with
	 * block4 zero-filled. A 90-byte message throws ArrayIndexOutOfBoundsException at block4,
	 * because offset 96 exceeds its length, and that happens outside the try.
	 */
	static List<byte[]> decodeKeyBlock(byte[] keyBlockMsg) {
		byte[] block1 = Arrays.copyOfRange(keyBlockMsg, 0, 32);
		byte[] block2 = Arrays.copyOfRange(keyBlockMsg, 32, 64);
		byte[] block3 = Arrays.copyOfRange(keyBlockMsg, 64, 96);
		byte[] block4 = Arrays.copyOfRange(keyBlockMsg, 96, 128);

		try {
			block1 = decryptAes(block1);
			block2 = decryptAes(block2);
			block3 = decryptAes(block3);
			block4 = decryptAes(block4);
		} catch (Exception e1) {
			e1.printStackTrace();
			// A failure on any one of the four blocks aborts with null before key derivation.
			return null;
		}

		return deriveKeys(
				block1,
				block2,
				block3,
				block4);
	}

	/**
	 * Uses the same interleaving as interleave, with the time bytes in the first parameter. It
	 * returns a Vector so the caller can insert at index 0.
	 */
	private static List<byte[]> packKeys(byte[] first_part_encryption, byte[] second_part_encryption2, byte[] int_part_encryption) {
		byte[] cryptKeyExt;
		int j;
		int k;
		cryptKeyExt = new byte[32];
		j = 0;
		k = 0;

		for (int i = 0; i < 32; i++) {
			if (i % 2 == 0) {
				cryptKeyExt[i] = first_part_encryption[j];
				j++;
			} else {
				cryptKeyExt[i] = second_part_encryption2[k];
				k++;
			}
		}
		Vector<byte[]> v = new Vector<byte[]>();
		v.add(0, cryptKeyExt);
		v.add(1, int_part_encryption);
		return v;
	}

	private static byte[] interleaveKeys(byte[] buf1, byte[] buf2) {
		int j = 0, k = 0;
		byte[] out = new byte[32];
		for (int i = 0; i < 32; i++) {
			if (i % 2 == 0) {
				out[i] = buf1[j];
				j++;
			} else {
				out[i] = buf2[k];
				k++;
			}
		}
		return out;
	}

	/**
	 * Null input gives false. The decoded reply must be non-null, at least 2 bytes long, and start
	 * with 'O','K'; trailing bytes are ignored, so "OK\r\n" passes.
	 */
	static boolean checkOkResponse(byte[] encrypted, Codec modemCrypter) {

		if (encrypted == null)
			return false;

		byte[] responseDecrypted = modemCrypter.decode(encrypted);

		if (responseDecrypted != null && responseDecrypted.length >= 2
				&& responseDecrypted[0] == 'O'
				&& responseDecrypted[1] == 'K')
			return true;
		return false;
	}
}
