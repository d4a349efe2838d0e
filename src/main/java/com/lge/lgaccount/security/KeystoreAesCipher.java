/*
 * Encrypts and decrypts byte arrays with an AES key kept in the Android Keystore under one fixed
 * alias, through a lazily created singleton. createKey must succeed once before encrypt or decrypt
 * can work; until then getKeyEntry finds no entry and both return null. encrypt puts a 4-byte
 * big-endian IV length and the IV chosen by the cipher in front of the ciphertext, and decrypt
 * parses that same layout back, so the two must change together. Errors are logged and reported as
 * null or false rather than thrown.
 */
package com.lge.lgaccount.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.lge.lib.logging.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("javadoc")
public class KeystoreAesCipher {

	private KeystoreAesCipher() {
	}

	private static KeystoreAesCipher instance = null;

	/**
	 * Synchronized so that two threads cannot each create an instance; the object holds no fields,
	 * so every caller works against the same keystore entry.
	 */
	public synchronized static KeystoreAesCipher getInstance() {
		instance = (instance == null) ? new KeystoreAesCipher() : instance;
		return instance;
	}

	/**
	 * Big-endian encoding, the inverse of bytesToInt; an IV length of 16 becomes the bytes 00 00
	 * 00 10.
	 */
	private byte[] intToBytes(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	private byte[] encryptAes(byte[] input) {
		if (input == null) {
			Logger.error("Invalid input data.");
			return null;
		}

		byte[] encrypted = null;
		KeyStore.Entry secretKeyEntry = getKeyEntry();
		if (secretKeyEntry == null) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// No IV is passed, so the provider picks one for this call; it has to be read back
			// with getIV and stored beside the ciphertext for decryptAes to use.
			cipher.init(Cipher.ENCRYPT_MODE, ((KeyStore.SecretKeyEntry) secretKeyEntry).getSecretKey());

			byte[] cipherText = cipher.doFinal(input);
			byte[] ivSizeBytes = intToBytes(cipher.getIV().length);
			// The output length is 4 + IV length + ciphertext length; for example 5 input bytes
			// with a 16-byte IV pad to one 16-byte block, giving 4 + 16 + 16 = 36 bytes.
			encrypted = new byte[ivSizeBytes.length + cipher.getIV().length + cipherText.length];

			System.arraycopy(ivSizeBytes, 0, encrypted, 0, ivSizeBytes.length);
			System.arraycopy(cipher.getIV(), 0, encrypted, ivSizeBytes.length, cipher.getIV().length);
			System.arraycopy(cipherText, 0, encrypted, ivSizeBytes.length + cipher.getIV().length, cipherText.length);

		} catch (Exception e) {
			Logger.error("AES encryption error");
			return null;
		}

		return encrypted;
	}

	private boolean generateKey() {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			// The key is restricted to CBC with PKCS7 padding, matching the "AES/CBC/PKCS7Padding"
			// transformation used by encryptAes and decryptAes.
			keyGenerator.init(new KeyGenParameterSpec.Builder("LGAccount_Key_Alias", KeyProperties.PURPOSE_ENCRYPT
					| KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.build());
			keyGenerator.generateKey();
			Logger.debug("Keys created");
		} catch (NoSuchAlgorithmException e) {
			Logger.error("NoSuchAlgorithmException !!");
			return false;
		} catch (NoSuchProviderException e) {
			Logger.error("NoSuchProviderException !!");
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			Logger.error("InvalidAlgorithmParameterException !!");
			return false;
		}
		return true;
	}

	private byte[] decryptAes(byte[] encrypted) {
		if (encrypted == null) {
			Logger.error("Invalid input data.");
			return null;
		}

		int encryptedSize = encrypted.length;
		// A payload of 4 bytes or fewer has no room for the length header plus any data.
		if (encryptedSize <= 4) {
			// invalid data
			return null;
		}

		byte[] ivSizeBytes = new byte[4];
		System.arraycopy(encrypted, 0, ivSizeBytes, 0, 4);

		int ivSize = bytesToInt(ivSizeBytes);
		// At least one ciphertext byte must follow the IV; a 36-byte payload declaring a 16-byte
		// IV leaves 16 bytes to decrypt.
		if (encryptedSize <= (4 + ivSize)) {
			// invalid data
			return null;
		}

		byte[] iv = new byte[ivSize];
		byte[] encryptedData = new byte[encryptedSize - ivSize - 4];
		System.arraycopy(encrypted, 4, iv, 0, ivSize);
		System.arraycopy(encrypted, 4 + ivSize, encryptedData, 0, encryptedSize - ivSize - 4);

		KeyStore.Entry secretKeyEntry = getKeyEntry();

		if (secretKeyEntry == null) {
			return null;
		}
		byte[] decryptedBytes = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) secretKeyEntry).getSecretKey(),
					new IvParameterSpec(iv));
			decryptedBytes = cipher.doFinal(encryptedData);
		} catch (Exception e) {
			Logger.error("AES decryption error");
			return null;
		}
		return decryptedBytes;
	}

	private int bytesToInt(byte[] bytes) {
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
	}

	private KeyStore.Entry getKeyEntry() {
		KeyStore.Entry entry = null;
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The keystore must be loaded before entries can be read, even though the Android
			// Keystore takes no input stream.
			keyStore.load(null);
			entry = keyStore.getEntry("LGAccount_Key_Alias", null);
			if (entry == null) {
				Logger.error("No key found !!");
				return null;
			}

			// Entries of another kind under the alias are rejected, so the casts to SecretKeyEntry
			// in encryptAes and decryptAes do not fail.
			if (!(entry instanceof KeyStore.SecretKeyEntry)) {
				Logger.error("Not an instance of a SecretKeyEntry");
				return null;
			}
		} catch (KeyStoreException e) {
			Logger.error("KeyStoreException !!");
		} catch (CertificateException e) {
			Logger.error("CertificateException !!");
		} catch (NoSuchAlgorithmException e) {
			Logger.error("NoSuchAlgorithmException !!");
		} catch (IOException e) {
			Logger.error("IOException !!");
		} catch (UnrecoverableEntryException e) {
			Logger.error("UnrecoverableEntryException !!");
		}

		// Each caught exception comes from a call made no later than getEntry, so entry is still
		// null in those cases.
		return entry;
	}

	public byte[] decrypt(byte[] encrypted) {
		return decryptAes(encrypted);
	}

	public boolean createKey() {
		return generateKey();
	}

	public byte[] encrypt(byte[] input) {
		return encryptAes(input);
	}

	/**
	 * Queries the keystore on each call, so it reflects a key created since the last check.
	 */
	public boolean hasKey() {
		return getKeyEntry() != null;
	}
}
