/*
 * Content provider that exposes the account tables read-only to callers whose packages pass
 * PackageSignatureChecker tests, and lets callers check or register themselves through call().
 * query maps a URI path to one table, reads it through AccountDatabaseHelper and wraps the cursor
 * so blobs come back decrypted. insert, update and delete always throw SecurityException. The
 * helper is created in onCreate and shared by query and the decrypting cursor.
 */
package com.lge.lgaccount.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.lge.lgaccount.security.PackageSignatureChecker;
import com.lge.lib.logging.Logger;

public class LGAccountProvider extends ContentProvider {
	/**
	 * Maps each path under the provider authority to a code from 0 to 4, which query turns back
	 * into the table of the same name.
	 */
	private static UriMatcher uriMatcher = null;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.lge.lgaccount.provider", "ACCOUNT", 0);
		uriMatcher.addURI("com.lge.lgaccount.provider", "SIGNIN", 1);
		uriMatcher.addURI("com.lge.lgaccount.provider", "TOKEN", 2);
		uriMatcher.addURI("com.lge.lgaccount.provider", "SETTINGS", 3);
		uriMatcher.addURI("com.lge.lgaccount.provider", "AUTHAPPS", 4);
	}

	private AccountDatabaseHelper dbHelper = null;

	/**
	 * Every call() answer has this shape: a boolean "result" and a text "description".
	 */
	private Bundle createResultBundle(boolean resultState, String description){
		Bundle resultBundle = new Bundle();

		resultBundle.putBoolean("result", resultState);
		resultBundle.putString("description", description);
		return resultBundle;
	}

	/**
	 * A caller is allowed if its uid's packages are a system app, have a certified uid, or are a
	 * certified caller, checked in that order. A null context or a uid with no packages is denied.
	 */
	private boolean isCallerAllowed(Context context) {
		if(context == null) return false;

		boolean isAllowed = false;
		PackageSignatureChecker signatureChecker = PackageSignatureChecker.getInstance();

		int callerUid = Binder.getCallingUid();
		PackageManager pm = context.getPackageManager();
		String[] pkgList = pm.getPackagesForUid(callerUid);

		if(pkgList == null || pkgList.length <= 0) return false;

		if(signatureChecker.isSystemApp(context, pkgList, callerUid)) 		isAllowed = true;
		else if(signatureChecker.hasCertifiedUid(pkgList, callerUid)) 	isAllowed = true;
		else if(signatureChecker.isCertifiedCaller(context, pkgList, callerUid)) isAllowed = true;

		return isAllowed;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)	{
		Context context = getContext();
		int callerUid = Binder.getCallingUid();
		PackageSignatureChecker signatureChecker = PackageSignatureChecker.getInstance();
		PackageManager pm = context.getPackageManager();
		String[] pkgList = pm.getPackagesForUid(callerUid);

		// A null or empty method, or any name other than the two handled, falls through to
		// super.call.
		if(method != null && method.isEmpty() == false){
			Logger.verbose("CALL Method : " + method);
			if(method.equals("FUNC_A")){
				// FUNC_A only reports status: a system app or a registered caller gets true, and
				// any other caller gets false with "need register".
				if(signatureChecker.isSystemApp(context, pkgList, callerUid)) {
					return createResultBundle(true, "system app");
				}
				else if(signatureChecker.isCertifiedCaller(context, pkgList, callerUid)){
					return createResultBundle(true, "already registered app");
				}
				else{
					return createResultBundle(false, "need register");
				}
			}
			else if(method.equals("FUNC_B")){
				// extras is read without a null check, so a missing bundle throws. The values
				// under "A" and "B" are checked together with the current time and the caller's
				// packages.
				if(signatureChecker.verifyRegistration((String)extras.get("A"), (String)extras.get("B"), System.currentTimeMillis(), pkgList)){
					// On success, every package sharing the caller's uid is added as a certified
					// app.
					for(String pkg: pkgList){
						signatureChecker.addCertifiedApp(context, pkg);
					}
					return createResultBundle(true, "complete to register");
				}
				else{
					return createResultBundle(false, "Fail to register");
				}
			}
		}
		return super.call(method, arg, extras);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SecurityException("You are not allowed to access here");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SecurityException("You are not allowed to access here");
	}

	@Override
	public boolean onCreate() {
		try {
			this.dbHelper = new AccountDatabaseHelper(getContext());
			// Opening the writable database here runs the helper's onCreate or onUpgrade at
			// startup; any failure is logged and the provider reports false.
			this.dbHelper.getWritableDatabase();
			if(this.dbHelper != null) return true;
		} catch (final Exception e) {
			Logger.error(e.getMessage());
		}

		return false;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		Context context = getContext();

		if(!isCallerAllowed(context)){
			Logger.error("does not have access right !!");
			// Denied callers get null rather than an exception.
			return null;
		}

		Cursor cursor = null;

		try {
			final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

			switch (uriMatcher.match(uri)) {
				case 0:
					builder.setTables("ACCOUNT");
					break;

				case 1:
					builder.setTables("SIGNIN");
					break;

				case 2:
					builder.setTables("TOKEN");
					break;

				case 3:
					builder.setTables("SETTINGS");
					break;

				case 4:
					builder.setTables("AUTHAPPS");
					break;

				default:
					// Unknown paths throw, but the catch below turns that into a null cursor.
					throw new IllegalArgumentException(uri.toString());
			}

			final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cursor = new DecryptingCursor(builder.query(db, projection, selection, selectionArgs, null, null, sortOrder));

			if (cursor != null) {
				// The cursor is moved to its first row before being returned, and change
				// notifications are tied to the requested URI.
				cursor.moveToFirst();
				cursor.setNotificationUri(context.getContentResolver(), uri);
			}
		} catch (final Exception e) {
			Logger.logException(e);
			cursor = null;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SecurityException("You are not allowed to access here");
	}

	class DecryptingCursor extends CursorWrapper {
		DecryptingCursor(final Cursor cursor) {
			super(cursor);
		}

		/**
		 * Decrypts each blob through the helper. A negative column index or a null value returns
		 * null, and all other getters pass through undecrypted.
		 */
		@Override
		public byte[] getBlob(int columnIndex) {
			byte[] resultBlob = null;
			if (columnIndex >= 0) {
				final byte[] enc = super.getBlob(columnIndex);
				if (enc != null)
					resultBlob = dbHelper.decrypt(enc);
			}

			return resultBlob;
		}
	}
}
