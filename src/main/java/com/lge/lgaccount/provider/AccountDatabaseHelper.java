/*
 * Opens the lg_account.db SQLite database at schema version 26, building or upgrading it from SQL
 * statements in the app's assets and wiring a keystore cipher into AccountDatabase. The
 * constructor registers the database path and installs the cipher only if a key already exists,
 * while table creation makes the key afterward. onUpgrade picks a migration by the old version,
 * and decrypt lets readers undo the cipher, falling back to the raw bytes when no key is
 * available.
 */
package com.lge.lgaccount.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.database.DatabaseManager;
import com.lge.lgaccount.security.KeystoreAesCipher;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.FileUtil;
import com.lge.lib.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AccountDatabaseHelper extends SQLiteOpenHelper {
	private Context context = null;
	private KeystoreAesCipher cipher = null;

	/**
	 * Upgrade thresholds, compared against the old version with <= in increasing order in
	 * onUpgrade.
	 */
	private final int legacyUpgradeVersion = 12;
	private final int olderUpgradeVersion = 24;
	private final int previousVersion = 25;

	public AccountDatabaseHelper(final Context context) {
		super(context.getApplicationContext(), "lg_account.db", null, 26);
		this.context = context.getApplicationContext();
		// Registers the database file path with DatabaseManager before any open happens.
		DatabaseManager.setDatabasePath(this.context.getDatabasePath("lg_account.db").getPath());
		this.cipher = KeystoreAesCipher.getInstance();
		if( this.cipher != null &&  this.cipher.hasKey()) {
			Logger.verbose("init DB's credential info !!");
			AccountDatabase.setCipher(this.cipher);
		} else {
			AccountDatabase.setCipher(null);
		}
	}


	private String getLgAccountName(){
		final Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.lge.lgaccount");
		String result = null;
		// Only the first account of this type is used, and no account yields null.
		if(accounts.length > 0) result = accounts[0].name;

		return result;
	}

	private List<String> loadSqlStatements(String fileName, String delimiter) {
		Logger.verbose("loadStoredProcedure (asset=%s)", fileName);
		List<String> sqls = null;

		try {
			AssetManager am = this.context.getAssets();
			InputStream is = am.open(fileName);

			// The asset text is split on the delimiter, so each piece is one statement. A missing
			// asset or read error gives an empty list, so no statements run.
			sqls = StringUtil.split(FileUtil.read(is), delimiter);
		} catch (Exception ex) {
			Logger.logException(ex);
			sqls = new ArrayList<String>();
		}

		return sqls;
	}

	private void createTables(SQLiteDatabase db) {
		Logger.verbose("createTables");
		List<String> queries = loadSqlStatements("sql/database.sql", ";");
		executeStatements(db, queries);

		// The key is created and handed to AccountDatabase before initDefaults runs.
		this.createCipherKey();
		AccountDatabase.initDefaults(db);
	}

	private void executeStatements(SQLiteDatabase db, List<String> sqls) {
		if(sqls == null	) {
			Logger.error("sqls is null obj");
			return;
		}

		Logger.verbose("executeStoredQuery (sqls=%d)", (sqls != null ? sqls.size() : 0));
		// Each statement runs on its own, so one that fails is logged and skipped and the rest
		// still run.
		for (String sql : sqls) {
			try {
				db.execSQL(sql);
				Logger.debug(sql);
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}
	}

	private void createCipherKey() {
		if(this.cipher == null) this.cipher = KeystoreAesCipher.getInstance();

		if(this.cipher != null) {
			this.cipher.createKey();
			if( this.cipher.hasKey() ) {
				Logger.verbose("init DB's credential info !!");
				AccountDatabase.setCipher(this.cipher);
			} else {
				AccountDatabase.setCipher(null);
			}
		} else {
			AccountDatabase.setCipher(null);
		}
	}

	public byte[] decrypt(final byte[] enc) {
		if(this.cipher == null) this.cipher = KeystoreAesCipher.getInstance();
		// Without a cipher or key, the bytes are returned unchanged.
		if( this.cipher != null && this.cipher.hasKey() ) return this.cipher.decrypt(enc);

		return enc;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Logger.verbose("onCreate");
		this.createTables(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Logger.verbose("onUpgrade (old=%d, new=%d)", oldVersion, newVersion);

		final String lgAccountName = getLgAccountName();

		// Example: an old version of 20 fails the first test (20 > 12) and takes the second
		// branch. That branch re-encrypts stored tables if a device account exists, or rebuilds
		// from the asset script if not. Version 25 only runs AccountDatabase.createTables.
		if (oldVersion <= this.legacyUpgradeVersion) {
			this.createTables(db);
			AccountDatabase.insertAccount(db, lgAccountName);
		} else if (oldVersion <= this.olderUpgradeVersion) {
			if (lgAccountName == null) {
				this.createTables(db);
			} else {
				this.createCipherKey();
				AccountDatabase.encryptStoredTables(db, lgAccountName);
			}
		} else if (oldVersion <= this.previousVersion) {
			AccountDatabase.createTables(db);
		} else {
			this.createTables(db);
		}
	}
}
