/*
 * Decides whether a calling package may use the service, either by matching its
 * signing-certificate hashes against an allow-list or by checking a signed registration token. The
 * singleton constructor loads the allow-list from SignatureSet into the static map certifiedApps,
 * which maps package names to Base64 SHA-1 certificate hashes. isCertifiedCaller reads the
 * installed signers through getSignatures and hashes each one; a match records the caller's uid in
 * certifiedUids, which hasCertifiedUid later checks without asking the package manager.
 * addCertifiedApp adds a package's current hashes and writes the whole map back, while
 * verifyRegistration decrypts an RSA token with a public key taken from AuthAppSet.
 */
package com.lge.lgaccount.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.lge.lgaccount.database.AccountDatabase.AuthAppSet;
import com.lge.lgaccount.database.AccountDatabase.SignatureSet;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.StringUtil;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class PackageSignatureChecker {
	/**
	 * The allow-list is read from SignatureSet only here, when the singleton is first created.
	 */
	private PackageSignatureChecker() {
		loadCertifiedApps();
	}

	private static PackageSignatureChecker instance = null;

	synchronized public static PackageSignatureChecker getInstance() {
		instance = (instance == null) ? new PackageSignatureChecker() : instance;
		return instance;
	}

	/**
	 * Both maps are static but created by loadCertifiedApps, so getInstance must have run before
	 * any method reads them.
	 */
	private static HashMap<String, List<String>> certifiedApps = null;
	private static HashMap<String, Integer> certifiedUids = null;

	private String getSignatureHash(Signature signature) {
		String hashValue = null;
		try {
			// "SHA" is the JCA name for SHA-1; the digest is Base64 encoded and trimmed, which
			// drops the trailing newline that Base64.DEFAULT adds, so it compares equal to the
			// stored strings.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signature.toByteArray());
			hashValue = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
		} catch (NoSuchAlgorithmException e) {
			Logger.error(e.toString());
		}
		return hashValue;
	}

	/**
	 * Keeps one uid per package name; a later successful check overwrites the earlier uid.
	 */
	private void putCertifiedUid(String packageName, int uid) {
		if (certifiedUids.containsKey(packageName)) {
			certifiedUids.remove(packageName);
			certifiedUids.put(packageName, uid);
		}
		else {
			certifiedUids.put(packageName, uid);
		}
	}

	private boolean isCertifiedSignature(String packageName, Signature signature, int uid) {
		String hash = getSignatureHash(signature);

		if (hash == null || hash.length() == 0) {
			Logger.error("invalid hash value !!");
			return false;
		}

		if (certifiedApps.isEmpty() == true) {
			Logger.error("Certified App lists is null !!");
			return false;
		}

		List<String> signatureList = certifiedApps.get(packageName);
		// A package with no allow-list entry gets null here and counts as not certified.
		if (signatureList != null && signatureList.contains(hash)) {
			putCertifiedUid(packageName, uid);
			return true;
		}
		return false;
	}

	private void loadCertifiedApps() {
		Map<String, String> signatures = SignatureSet.getInstance().getSignatures();
		clearCertifiedApps();
		clearCertifiedUids();
		if (signatures == null || signatures.isEmpty() == true) {
			return;
		}

		// Each stored value is a colon-separated list of hashes; a colon is not a Base64
		// character, so it cannot appear inside a hash.
		for (Map.Entry<String, String> entry : signatures.entrySet()) {
			if (certifiedApps.containsKey(entry.getKey())) {
				List<String> hashs = certifiedApps.get(entry.getKey());
				List<String> entryHashes = StringUtil.split(entry.getValue(), ":");
				for (String hash : entryHashes) {
					if (hashs.contains(hash) == false)
						hashs.add(hash);
				}
			}
			else {
				List<String> hashs = StringUtil.split(entry.getValue(), ":");
				certifiedApps.put(entry.getKey(), hashs);
			}
		}
	}

	private Signature[] getSignatures(Context context, String packageName) {
		Signature[] signatures = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			// From API 28 the signers come from signingInfo; getApkContentsSigners returns the
			// certificates currently signing the APK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// GET_SIGNING_CERTIFICATES ( >= 28 )
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
						PackageManager.GET_SIGNING_CERTIFICATES);
				if (packageInfo != null && packageInfo.signingInfo != null) {
					signatures = packageInfo.signingInfo.getApkContentsSigners();
				}
			}
			else {
				// GET_SIGNATURES ( < 28 )
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				if (packageInfo != null) {
					signatures = packageInfo.signatures;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logException(e);
		}
		return signatures;
	}

	private void clearCertifiedApps() {
		if (certifiedApps == null) {
			certifiedApps = new HashMap<String, List<String>>();
		}
		else {
			certifiedApps.clear();
		}
	}

	private void clearCertifiedUids() {
		if (certifiedUids == null) {
			certifiedUids = new HashMap<String, Integer>();
		}
		else {
			certifiedUids.clear();
		}
	}

	public boolean addCertifiedApp(Context context, String packageName) {

		if (packageName == null || context == null) {
			Logger.error("wrong parameter!!");
			return false;
		}

		Signature[] signatures = getSignatures(context, packageName);
		if (signatures == null || signatures.length == 0) {
			Logger.error("wrong signature !!");
			return false;
		}

		List<String> hashs = new ArrayList<String>();
		String hash = null;

		for (Signature signature : signatures) {
			try {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Produces the same trimmed Base64 SHA-1 form as getSignatureHash, so the added
				// hashes match the ones checked in isCertifiedSignature.
				hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				if (hash != null) {
					hashs.add(hash.trim());
				}
			} catch (NoSuchAlgorithmException e) {
				Logger.logException(e);
				return false;
			}
		}

		// Merges without duplicates, so adding an app again after its signing key changes keeps
		// the old and new hashes side by side.
		if (certifiedApps.containsKey(packageName)) {
			List<String> existingHashes = certifiedApps.get(packageName);
			for (String tmpHash : hashs) {
				if (existingHashes.contains(tmpHash) == false) {
					existingHashes.add(tmpHash);
					Logger.verbose("ADD Signature !! : " + tmpHash);
				}

			}
		}
		else {
			certifiedApps.put(packageName, hashs);
			Logger.verbose("ADD Application !!");
		}

		SignatureSet set = SignatureSet.getInstance();
		// The map is saved only after setSignatures accepts it, but the in-memory map already
		// holds the new entry even when that step fails.
		if (set.setSignatures(certifiedApps) == true) {
			Logger.verbose("Success to update Signature info !!");
			set.saveSignatures();
			return true;
		}
		else {
			Logger.error("Fail to update Signature info !!");
		}

		return false;
	}

	/**
	 * Returns true as soon as any listed package carries FLAG_SYSTEM; names that are not installed
	 * are logged and skipped.
	 */
	public boolean isSystemApp(Context context, String[] packageNames, int uid) {
		if (context == null || packageNames == null || packageNames.length == 0) {
			return false;
		}
		PackageManager packageManager = context.getPackageManager();
		for (String name : packageNames) {
			ApplicationInfo appInfo;
			try {
				appInfo = packageManager.getApplicationInfo(name, 0);
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.logException(e);
			}

		}
		return false;
	}

	public boolean verifyRegistration(String appId, String encodedData, long callerTime, String[] packageNames) {
		Map<String, String> appList = AuthAppSet.getInstance().getApps();

		// Only app ids with the required prefix that also have a public key in AuthAppSet reach
		// the decryption step.
		if (appId == null || appId.startsWith("LGB.") == false || encodedData == null || appList.containsKey(appId) == false) {
			Logger.error("Fail to register, Unknown App ID " + appId);
			return false;
		}

		String strPublicKey = appList.get(appId);
		try {
			// The stored Base64 key is read as an X.509 RSA public key; a bad key, a bad token or
			// a failed decryption throws and ends in the catch below as false.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(strPublicKey.trim().getBytes(), Base64.DEFAULT));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] data = cipher.doFinal(Base64.decode(encodedData, Base64.DEFAULT));
			String decodedData = new String(data);
			// The plain text must split into exactly three parts, appId;time;package, for example
			// "X;123456;com.example.demo".
			String[] tokens = decodedData.split(";");
			if (tokens.length != 3) {
				Logger.error("Fail to register, Wrong parameter !!");
				return false;
			}
			String decodedAppId = tokens[0];
			long decodedTime = Long.parseLong(tokens[1]);
			String decodedPackage = tokens[2];

			if (appId.equals(decodedAppId) == false) {
				return false;
			}
			// Both ends of the window are excluded; with callerTime 10,000,000 and a margin of
			// 5,000,000, decodedTime is accepted only from 5,000,001 to 14,999,999.
			if ((callerTime + 5000 * 1000) <= decodedTime || decodedTime <= (callerTime - 5000 * 1000)) {
				return false;
			}
			boolean hasPackage = false;
			// The package named inside the token must be among the caller's package names, which
			// ties the token to one of the calling packages.
			for (String tmpPackage : packageNames) {
				if (tmpPackage.equals(decodedPackage)) {
					Logger.verbose("Success to register !!!" + tmpPackage);
					hasPackage = true;
					break;
				}
			}
			if (hasPackage == false)
				return false;
		} catch (Exception e) {
			Logger.logException(e);
			return false;
		}

		return true;
	}

	public boolean hasCertifiedUid(String[] packageNames, int uid) {
		if (packageNames == null || packageNames.length == 0) {
			Logger.error("wrong data!!");
			return false;
		}

		for (String name : packageNames) {
			// Succeeds only for a package that earlier passed isCertifiedCaller with this same
			// uid; entries stay until the allow-list is reloaded.
			if (certifiedUids.containsKey(name) && certifiedUids.get(name) == uid) {
				return true;
			}
		}
		return false;
	}

	public boolean isCertifiedCaller(Context context, String[] packageNames, int uid) {
		if (context == null || packageNames == null || packageNames.length == 0) {
			return false;
		}
		if (certifiedApps == null || certifiedApps.isEmpty() == true) {
			return false;
		}

		boolean isCertified = false;
		for (String name : packageNames) {
			Logger.verbose("packageName : " + name);

			if (certifiedApps.containsKey(name)) {
				Signature[] signatures = getSignatures(context, name);

				// A listed package whose signatures cannot be read ends the whole search, so later
				// names in the array are not checked.
				if (signatures == null || signatures.length == 0) {
					Logger.error("Can not get signature information !!!");
					break;
				}

				for (Signature signature : signatures) {
					// One matching signer is enough, and the match also records the uid as a side
					// effect.
					if (isCertifiedSignature(name, signature, uid) == true) {
						isCertified = true;
						Logger.verbose("application has right");
						break;
					}
				}
				if (isCertified == true) {
					break;
				}
			}
		}
		return isCertified;
	}
}
