/*
 * Encrypts and decrypts short byte strings with RSA and PKCS#1 padding, building keys from Base64
 * text or raw DER bytes: public keys as X.509 SubjectPublicKeyInfo, private keys as PKCS#8. The
 * String overloads Base64-decode and hand off to the byte[] overloads, which build a key object
 * and hand off to the key overloads that run the Cipher. genKeyPairs produces Base64 key strings
 * in the same forms, and testKeyPair round-trips a short text through both directions to check
 * that two such strings belong together.
 */
package com.lge.lib.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("WeakerAccess")
public class RSAUtil {


	// ---------------------------------------------------------------------------------------------
	// decryption

	public static byte[] decrypt(String key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null || encrypted == null)
			throw new NullPointerException();

		// Expects the PKCS#8 private key text as genKeyPairs produces it.
		byte[] bytes = Base64.decode(key, Base64.NO_PADDING);

		return decrypt(bytes, encrypted);
	}


	public static byte[] decrypt(PrivateKey key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null || encrypted == null)
			throw new NullPointerException();

		// PKCS#1 padding, named so that no provider's default (raw RSA on Android) is used.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher.doFinal(encrypted);
	}

	public static byte[] decrypt(byte[] key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null || encrypted == null)
			throw new NullPointerException();

		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PrivateKey privKey = factory.generatePrivate(keySpec);

		return decrypt(privKey, encrypted);
	}


	// ---------------------------------------------------------------------------------------------
	// encryption

	public static byte[] encrypt(String key, String plain) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null || plain == null)
			throw new NullPointerException();

		byte[] bytes = Base64.decode(key, Base64.NO_PADDING);

		return encrypt(bytes, plain);
	}


	/**
	 * With PKCS#1 v1.5 padding a 2048-bit key accepts at most 256 - 11 = 245 bytes of input;
	 * longer text is rejected by doFinal.
	 */
	public static byte[] encrypt(PublicKey key, String plain) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null || plain == null)
			throw new NullPointerException();

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		// getBytes uses the platform default charset, so callers decoding the decrypted bytes must
		// use the same one.
		return cipher.doFinal(plain.getBytes());
	}

	public static byte[] encrypt(byte[] key, String plain) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null || plain == null)
			throw new NullPointerException();

		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = factory.generatePublic(keySpec);

		return encrypt(pubKey, plain);
	}


	// ---------------------------------------------------------------------------------------------
	// generation

	public static Map<String, String> genKeyPairs(int count) throws NoSuchAlgorithmException {
		// Keys are kept in a map from public to private key text, so a repeated public key is
		// dropped and another pair generated; the loop stops once the map holds count entries, and
		// because the check follows the first insert, a count of 0 or less still returns one pair.
		Map<String, String> map = new HashMap<String, String>();

		while (true) {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// A 2048-bit modulus makes each ciphertext 256 bytes.
			keyGen.initialize(2048, new SecureRandom());
			KeyPair keyPair = keyGen.genKeyPair();

			PublicKey pub = keyPair.getPublic();
			PrivateKey priv = keyPair.getPrivate();

			// encodeToString without NO_WRAP breaks lines every 76 characters, so newlines are
			// stripped to give single-line key strings.
			String publicKey = Base64.encodeToString(pub.getEncoded(), Base64.NO_PADDING).replace("\n","");
			String privateKey = Base64.encodeToString(priv.getEncoded(), Base64.NO_PADDING).replace("\n","");

			if (!map.containsKey(publicKey))
				map.put(publicKey, privateKey);

			if (map.size() >= count)
				break;
		}

		return map;
	}


	/**
	 * Draws charCount characters from a 62-symbol pool of digits and upper- and lower-case
	 * letters, retrying on duplicates until count distinct ids exist; count must not exceed
	 * 62^charCount, for example 62 with charCount 1, or the loop never finishes, and a count of 0
	 * or less still returns one id.
	 */
	public static List<String> genUniqueIds(int count, int charCount) {
		List<String> list = new ArrayList<String>();

		while (true) {
			Random random = new Random();
			String chars = "0,1,2,3,4,5,6,7,8,9," +
				"A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z," +
				"a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z";
			String[] pool = chars.split(",");

			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < charCount; i++)
				buffer.append(pool[random.nextInt(pool.length)]);

			if (!list.contains(buffer.toString()))
				list.add(buffer.toString());

			if (list.size() >= count)
				break;
		}

		return list;
	}


	// ---------------------------------------------------------------------------------------------
	// test

	public static boolean testKeyPair(String pub, String priv) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (pub == null || priv == null)
			throw new NullPointerException();

		String original = "OK";

		// A mismatched pair usually makes decrypt throw BadPaddingException rather than yield
		// false.
		byte[] decrypted = decrypt(priv, encrypt(pub, original));

		return new String(decrypted).equals(original);
	}


}
