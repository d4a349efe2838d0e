/*
 * Decrypts a Base64 string laid out as a 4-byte big-endian IV length, then the IV, then AES-CBC
 * ciphertext with PKCS7 padding. decrypt splits the payload using bytesToInt and gets its key from
 * deriveKey, which reorders a fixed embedded byte sequence and hashes it with SHA-256 to produce a
 * 32-byte AES key. Every failure is logged and returned as null.
 */
package com.lge.lgaccount.security;

import android.util.Base64;

import com.lge.lib.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStringDecryptor {
	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			Logger.error("Invalid input data.");
			return null;
		}

		byte[] decodedBytes = Base64.decode(encrypted, Base64.DEFAULT);
		int encryptedSize = decodedBytes.length;
		// At least one byte must follow the 4-byte length header, so payloads of 4 bytes or fewer
		// are rejected before the header is read.
		if (encryptedSize <= 4) {
			Logger.error("Invalid Data length !!");
			return null;
		}

		byte[] dest = new byte[4];
		System.arraycopy(decodedBytes, 0, dest, 0, 4);

		int ivSize = bytesToInt(dest);
		// The declared IV length must leave room for ciphertext; for example a 40-byte payload
		// declaring a 16-byte IV leaves 40 - 4 - 16 = 20 ciphertext bytes.
		if (encryptedSize <= (4 + ivSize)) {
			Logger.error("Long encryption key length (over 4): " + encryptedSize);
			return null;
		}

		byte[] iv = new byte[ivSize];
		byte[] encryptedData = new byte[encryptedSize - ivSize - 4];
		dest = iv;
		System.arraycopy(decodedBytes, 4, dest, 0, ivSize);
		dest = encryptedData;
		System.arraycopy(decodedBytes, 4 + ivSize, dest, 0, encryptedSize - ivSize - 4);

		byte[] decryptedBytes = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(), "AES"),
					new IvParameterSpec(iv));
			decryptedBytes= cipher.doFinal(encryptedData);
		} catch (Exception e) {
			Logger.error(e.getMessage());
			return null;
		}
		// The bytes are turned into text with the platform default charset.
		if (decryptedBytes != null) return new String(decryptedBytes);
		return null;
	}

	private static int bytesToInt(byte[] bytes) {
		int value = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
		return value;
	}

	private static byte[] deriveKey() {
		byte[] keyBytes = Base64.decode(new StringBuffer("=gTYLPMkMOpTpzwaLXkqW96eSBQf1sbvdZtt68nKh8vj").reverse().toString(), Base64.DEFAULT);
		byte[] derivedKey = new byte[keyBytes.length];
		// Moves the four 8-byte blocks of the decoded bytes into the order 2, 0, 3, 1 before
		// hashing; this relies on the decoded array holding at least 32 bytes.
		System.arraycopy(keyBytes, 16, derivedKey, 0, 8);
		System.arraycopy(keyBytes, 0, derivedKey, 8, 8);
		System.arraycopy(keyBytes, 24, derivedKey, 16, 8);
		System.arraycopy(keyBytes, 8, derivedKey, 24, 8);

		byte[] result;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(derivedKey);
			result = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			Logger.error("NoSuchAlgorithmException");
			// A null key makes the SecretKeySpec constructor in decrypt throw inside its try
			// block, so decrypt still ends with null.
			result = null;
		}
		return result;
	}
}
