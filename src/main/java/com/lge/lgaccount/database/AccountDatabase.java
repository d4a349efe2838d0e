/*
 * Keeps the account records in SQLite, each table holding one row whose DATASET column is a
 * serialized String-to-String map, encrypted with a shared static cipher when one has been set.
 * DataSetBase loads that map at construction through DatabaseManager and writes it back by
 * deleting every row and inserting one. Its subclasses either copy map entries into public fields
 * or expose the map itself, and are built only through getInstance or reset. DatabaseDataSet
 * instead starts empty and writes through the SQLiteDatabase it is given; the static setup methods
 * use it to seed defaults and to encrypt stored rows. Every read and write path checks the cipher
 * field at call time, so setCipher decides the form of all later traffic.
 */
package com.lge.lgaccount.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lge.lgaccount.security.AesStringDecryptor;
import com.lge.lgaccount.security.KeystoreAesCipher;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.ArrayUtil;
import com.lge.lib.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDatabase {

	/**
	 * Seeds SETTINGS with ENABLED stored as "true" and ACCESS_POINT stored as "0", then fills
	 * AUTHAPPS and SIGNATURES from the built-in lists. Because DatabaseDataSet starts from an
	 * empty map, each table is replaced outright rather than merged. None of these tables is
	 * created here; insertSignatures does not run CREATE TABLE.
	 */
	public static void initDefaults(SQLiteDatabase db) {
		DatabaseDataSet dset = new DatabaseDataSet(db, "SETTINGS", "DATASET");
		dset.putBoolean("ENABLED", true);
		dset.putInt("ACCESS_POINT", 0);
		dset.saveToDatabase();
		
		insertAuthApps(db);
		insertSignatures(db);
	}
	
	/**
	 * A null ssoId writes nothing. Otherwise ACCOUNT is replaced by a row holding only USERID and
	 * DISPLAYNAME, both set to ssoId, plus USERTYPE. Any other stored account fields are dropped,
	 * because the data set never reads the old row.
	 */
	public static void insertAccount(SQLiteDatabase db, String ssoId) {
		if(ssoId != null) {
			DatabaseDataSet dset = new DatabaseDataSet(db, "ACCOUNT", "DATASET");
			dset.putString("USERID", ssoId);
			dset.putString("DISPLAYNAME", ssoId);
			dset.putString("USERTYPE", "LGE");
			dset.saveToDatabase();
		}
	}
	
	/**
	 * Shared by every data set. A set built while this is null reads its row as a plain serialized
	 * object; a set built after it is set reads the row through decrypt. Writes check it the same
	 * way at save time.
	 */
	static KeystoreAesCipher cipher = null;
	public static void setCipher(KeystoreAesCipher cipher) {
		AccountDatabase.cipher = cipher;
	}
	
	/**
	 * Rewrites AUTHAPPS from the built-in list, then creates SIGNATURES if absent and refills it.
	 * SETTINGS, ACCOUNT and the other tables are neither created nor touched here.
	 */
	public static void createTables(SQLiteDatabase db) {
		insertAuthApps(db);
		
		createSignaturesTable(db);
	}

	/**
	 * The four encryptStoredRow calls and the AUTHAPPS rewrite run only for a non-null ssoId.
	 * SIGNATURES is rebuilt in every case.
	 */
	public static void encryptStoredTables(SQLiteDatabase db, String ssoId) {
		// With a cipher set, each encryptStoredRow reads that table's first blob and stores it
		// encrypted. AUTHAPPS is instead rebuilt from the built-in list, so it takes whatever form
		// saveToDatabase gives it under the current cipher. With a null cipher, encryptStoredRow
		// returns false and leaves its table unchanged, while the rewrites store plain maps.
		if(ssoId != null) {
			DatabaseDataSet dset = new DatabaseDataSet(db, "ACCOUNT", "DATASET");
			dset.encryptStoredRow();
			
			insertAuthApps(db);
			
			dset = new DatabaseDataSet(db, "SETTINGS", "DATASET");
			dset.encryptStoredRow();
			
			dset = new DatabaseDataSet(db, "SIGNIN", "DATASET");
			dset.encryptStoredRow();
			
			dset = new DatabaseDataSet(db, "TOKEN", "DATASET");
			dset.encryptStoredRow();
		}
		// createSignaturesTable overwrites SIGNATURES with the built-in list, so signatures saved
		// earlier through SignatureSet are replaced on each call.
		createSignaturesTable(db);
	}
	
	/**
	 * Both keys and values in the literal map are stored encrypted, and each is passed through
	 * AesStringDecryptor.decrypt before being put. AUTHAPPS therefore holds the decrypted pairs,
	 * and AuthAppSet.isAuthorized later looks package names up among these keys. The anonymous
	 * HashMap subclass fills itself in its instance initializer.
	 */
	private static void insertAuthApps(SQLiteDatabase db) {
		Map<String, String> authApps = new HashMap<String, String>() {
			{
				put("AAAAENKR0SFqyIfId8qilhj/gcBCRtAGtM+1xp0ujW5cdnco3+4KkhCrh4JWzuqVim0Aag==", 
					"AAAAEFPcxKwfJ05chM4ouv7GXDhWsFw4nXepqwgIcAbDnltr1JQeKAlIRPfN3GQSnVybRcB3JYx1vCyHooTU4POWS7RJfAsiQbUdYHYfNLMRfIbC");

				put("AAAAEJQSZ1Bpo/5G5X00TiQYpOgiSnA67u8SY3AiM3ZuCwO3HTqHiAve4RbPMX8GACqU8w==", 
					"AAAAEIvE0CyWCxzVlwFywDHcxZBsFS3CceQdEa4P6u8LYh3V424XBBYsJ3Oba3H6QAuUpP7l6byD53dsY4guXz48DQOHWLYjTcV75roNQL6TR7jg");
				
				put("AAAAENyFC4PMn2OfLju36Ap+RYvenxgdcg+YGHm6dnmjyApHUFl9vOqH0srtXDgLUmA7LQ==", 
					"AAAAEHmdPrWPLBQoZOMF9BK3wN66A1edAYYYNdh1CJFQe6ciig6grlBv7dYnTBA8U6uOiuUWJdhketvHkQ6F3LglkPHhs7334EnoajKIBE/U9W06");
				
				put("AAAAEChrcaA8EtxYIeXPZx///3F62gtxz2i0Z/nGGA4zQL0KdK0jpHcuKSw4GJiuuIKtTA==", 
					"AAAAELh86xpKUjh7B0zeaHW0yOZqpVdWurJEUBKjDO91Aa6dSJ+wQmdyDncWp3oJNIJIr1WWeynVWccrwgqXxlAD4xRZL0rR6oetMr+9ba9PjXtg");
					
				put("AAAAEDSC+1Uy9YXrGlBbeUAl7+HUjrXouK7dEiiXUePy2W1JYAhmpJTh74rlD9UrUXvuqw==", 
					"AAAAEF3YUbkEGYILtMhXaoSi8oKjrVDvHrXcixlIbx9xEPbtpIRF4fFZxzzOc4IPL4ExbAKFDEypCwdYQ4vd0sO8kBgbqG9G9ScSW3uE2XiPGWQS");

				put("AAAAEPpCrEFwhoQGrljMib/nb7eoA7gAaaZ1//7Hp6khir4qcSXKr1g0Y8Y24QrVF4Dxlg==",
						"AAAAECa9U9Yz+xpFzvCMltbnOVijOfMSs7wSp/LN7p1UyJGbL7qriN7rPPcBOhPbhuuDS6k1p3ZHZFFDphmR3WaBNjJHtFXmYatdrjY55UvmgN2D");

				put("AAAAECGAozfbKZtclaEQuhvZlt3dbxOOdvORNEzZbHTvhK7QSbex78GXNuK2WY4Cwek9xw==",
						"AAAAEBOAzQn3GkGjkPvRDzWcBx8Pt3Vz+xshNN+D40ZmKxTpyMc97xtsXbFcykCYuf1oB+Z/xLiovBQ4rhLk+p6fZkcESjgTRchTyNwSp3k32La2");

				put("AAAAELX3zPhGtpClUOHAhFBsrlFo4/hrUD7sFC2NIUmdQvAzneDHsRRPv6RrWyowLUUmaw==",
						"AAAAEGrS/Wz3eDwL/CwMEhLLbAhcNEhhHR/LtYQ3uFeDhi0dBF3sbQaVdv76J3a5nYxXbuteAvmoh8ReK/KqLGIpzO5hfr395nVRmI7PQuJtbc8+");

				put("AAAAEEai93yOh7AnaA93YqpAMhcAtgQ2leeoJKrUOfz/puvsrpF7QUErzFCUMnfXahg+dg==",
						"AAAAEHrn2/0DAVARtGNVaLiua12lOkSa6AJgITrtY/jQGmpRj5Z3lhIsK/EsaxAmqkPPcGPWX+ybT1lSyaD06FUN0trBpjs4QU4KeYvhACZsfGLB");

				put("AAAAEKwQq0rjYe22dDlFW3XUSdJX1XoBlzhgfb+nMXwJB24TI5HFEua8Be63jwh0rdXrTQ==",
						"AAAAELgq0i+Ou+kj3OJ7F+/UoVdJySTdmAibJAaXfjiZmrQ9UK8sEkoJwhU3BkARJbWQXw3WyBlwEc9dYa6VLUIhqAt9CQCrVzPGgxUorEfdHL09");

				put("AAAAELpdlIc8zs6fcxY2x9+jCDDes4+LxwSAmp82aSXtVwbGwPrWp7Xo88viJwYojCRS2Q==",
						"AAAAEJHneskLqHv5WKnZa+CCoPswS3KzpPyrlM07K+uP6cyVJNK0bRScWQHHKiW13Qt/H8HcLXqMpjhOSaXg6mQRaW7/+aD3O9oYnJpIrBLWVBSC");

				put("AAAAEKW98qor6xFeMB7a5NbkKbKnfSoJ4ndlhBYAsMBBgi1TUZQc/b1EMqfhZ2z4vhQuJQ==",
						"AAAAEFRVA5DXZx5EMAqTS27YCFUdmzzyovcb2fXcjXCwO5/aIH+awoQOfrRF4pLUTFoOJASaaw8L+V5UfQE+KSXe+fW6b1mhivLngEOZmUwctmdO");

				put("AAAAEC9CNcHCe6XsnHW1I5ggHl8X8GJPpbdeSXLSw96lKXYjhngwZaKfxF3bYeNyE79DfQ==",
						"AAAAEAHPtN+1IZ5pKwT6e3qkzOnTmOxHi3ePur8NCvZFoxN1U+TFmqn45ZOPXI2JPBDZf3TYkMJgppRqrg/DNABEKJQqoauCkKOznudwW3I93TFv");

				put("AAAAEILOOuA0UeUnGgIG9PbtJoAVCE71BbbZOIulemOmdCFIA+aeYfiAiCcxTmyO2tWorw==",
						"AAAAEJcS/HJPu73aZgTrsl9NpeWrgDFiHxWVkvNqKI0kU+AYilkeMPaJyFYt0UjH1loQEfezZAiYHWovO/Nd025lP7/Mk7TxENj4zbM6cGGPQzsk");

				put("AAAAEKLw/cxp8JrppqkQf7uw6Q9ql4cwre4iv+COeZYUQAut1qNzSx0wZm43ZZ3USaz3hg==",
						"AAAAEBoGejs7T6J1Vz4VXCyGDL0WsB41HSzkcFXvLLPvQJ6pa6w4YfevwdSd53GBDJq+Fy2EoM6P3C9C7zRbUB6O+o9fmchhOa3vCjjdVBsMCe+t");

				put("AAAAEGU4Io3PD3Fpd/L6cfx3DHuF0ibO2JeseuseiXW4SrcGv7JtmFQXPW6l3LlWIgj7rA==",
						"AAAAEEBdPLrM5WCGORRbuGyEx1JwEgOkzNj3NvaaRE6VMzQDdxbzsgHwFXRtCVDb1mh5JgsI55nh1F0Vhhd5mjm7KCgZnFTYs6lYWOgqWZO/yaSA");
				
				put("AAAAEF1NU1jeCGxPcN9GVkR5eL6sjxr7GMVYDyBWir9+X9qD6DwpnyIZVrncEIeaouT1Vg==", 
					"AAAAEFohGzSD7FQmTPOVXkDO/FxCWYkailZlCAJ0tGBDLwR7Ya+w7RP5DnfZAZVxCbclBYqnN/bfo45C3pKn8cqcp9gAelWvBt4U1PwZ+0+RRm88");
				
				put("AAAAEB9+kS2pwQ3X395EYaHu5/GU69n/+SC/ciEdmsWZG8niMs+8kTu8AC2wKFBgg/Hf3A==",
						"AAAAEIJOFVwnex8CJAq44QThDOdzep7qHWou2/5cUp/r3HdCpg92sUW0JxDL/QaDmzgZPrQVUkH5QWNyYk+w6nU+mNV3jEEQ6irkf1Z2h7ZSWpnZ");

				put("AAAAEHH+geKH6+KleMaEhJE2TfkE+wxklZNJDw5AH3mNe09/qe9gzRIkBt5fGbgIhsOmaw==",
						"AAAAEJ3EGUVeg9iCaNA7qTk+D4OuZDqrMnqhuHEnsga5HmTX4OJSZog+tFXO2qw/Pd2OOrf17xAp6cyssfb9sYAoPO1hep7u/k1VYvQqjCsyE3Y8");

				put("AAAAEJFVOtlpUr56bayL9ATcXq9ikZdMfBecbWC/b7o8rJxhaG8FLpK8MkCpnSa96Wueig==",
						"AAAAEGYNoZB94KB2MXkD2b38DfPWzKssyVvODfq8OVQ6Y8yBVgsYUAY1PCGNqkZwbo6NOzu9XnDsOpG2KzUMZjJDtFbEii/dD00w41XjNN58Yz7O");

				put("AAAAEOL9c2POcfrQLboBw1WwgEUNcoYn73xkkJTVJrdci4EcpNkseBYSQb6PUFx4mrXkdw==",
						"AAAAEJrToTDYrBFuwBDaS7DnqhXWb8FP3WvGe2Ho1dRhwqG34JDPxzDZB8scfmkKMf2XCBWHdL75tnn35xqAwPgeUWyahJNJmbQzWYfFwtuztDY2");
				
				put("AAAAEH1pV64Cyir1OYbTSOPDK1pX2/mtRRpw9Bg+FsZBlKEt3DvaW7rhJF6yaYzWggHoeQ==",
						"AAAAEOrh1g3DMyEpQSsMbEyGkjCg4AO8VUZmDaQU05B8ixyOTkW15OczR8ZLCokH8yYmSFXMLAo3EmVjnZeMWLhsMdu1m8BdbdFMxpD0l4DLIhIxBmYrrX9N+fkqwaf5x4w8h9m1rqJR5nlVhXDhSPTW9rCIKfUrCW/TBoC/Xjv5itl862sT2bhLfYPAdQXv8c+7PB9pYSI22PEEtcQAtJH12Z/P0cZMUwiSSZJDdVcg6zT/Q8pvjg/Dx4CgODUYLnZpTL3H10g5OGe7R3uFv5PZAI/7yrvXBcwLAqsJwbikSveDhk1St8tGLRUZeqNxp/ChLQ==");

				put("AAAAELJpDy39q78WvYs/Z/kcEqdXUbKdyUp39G6unj/WisEe3z165bPG3byfkCqm8IbxJA==",
						"AAAAEAX8I6RGLzZJYRWL6IlGyXVB57oYXBb7dWdz0ZijoiIUNjLn/wR+iiR+ovvUuDPtviDd0FTdkZLZrd8n3V3qb8XJwgEXFmKTEAfyJVd2xStByCjTuzvEj1Tcv8awLl1l57VGNzOKnVmj3MMIRgKjwX/gW/GyHcl/zP113Qf5rAbddYx9+LzS7GrViq4XE+vgvx1CDGo/hkhft5Sijkr90VYckK98CwmCJthsrmW7K99frG3dCrVKyQ9Siqd8yZsqgoiuBj3eERCyRm8jL1slrhW0fW9E4ISDck0cfEoiqlZ+ci9d+av2ZsRqDaurxaMY4w==");

				put("AAAAEExMvA3GFxoPkZystgvmWwkiUCVgnXRq3hhwV10j7CKsV1ekZJh0mH5VpaJaVWi/yw==",
						"AAAAEHVrKYpGvxs8wFqnYb0Yq2EswrzX8Z6y96DbO+UCzOQjtwtHFMRJk55/Tqyrvjk/1DqzlNowz/GZ3KOGZk+9+1a9c4QAzNphAvVL4TWUYGVPpZPI4NF4uQS5ldJ4pZ/qEVG0Y0NDwoRn9DFPEx1SYgP7/ZshUH7sQnBi7B7Z9oGIGA5Bw/BiobyWKBfTqdu5PwOaKsB+4XnoPloPkiMPqJQQadlLwAzH/kcvR8hG3N9Gkt5HGFLdahX+6Zj1s1SYyomLmczGPstwfCTHWFvmQ12TEDie/Sw2uocqAAy3NwJXqGY7mthZAJyqefb5NacTGw==");
				
				put("AAAAEB+O3KS0dQha7N+RY2J2wI5exzCpW6Rl6GhYwcQH/bTl/E+zEy/2F8WKnvTKK4xrjA==",
						"AAAAEMFQ6h/P6ZODIWanQnq+Npm69xH9zAhWggauDGUE9C0dMHPCozI3qqNewbDTJa299THLTxfsT4K1uXoXWasioSjk4SDXn2Mb6SZpm6aIt2Nc+o+CjDHPWH119KAg522tWThW3YJbehaeMPNilK4g5Nnyx9sQtIXlD6WuZRGVnDa5ipII/hQscXz307wfZzrgHNs1+qUfOf9D3yHSnCvhC1R4f92D42HtDeNxWySh1NJRgHGWnWrv1aJGcfaBSs8qYzAeRBR1gM7bykzHhm6bNTCDZAWd95KEMyDmW3Bl6MwNXqPxgrgEBw7m0WDtKV8Q3w==");

				put("AAAAEECe3tp9LslhZpw5jiZMTKy3n8o6BTYaN8bbRkQOGiuLPFq0aVXq+imLYILysw3CYg==",
						"AAAAEAcgssgZYV+socvHMiUfFzhD9z+C/hDozZr0e5IT48n3L+hEKp2hFXVzReEyWbjaNE48JOOYmEpl95PEr7QdjGZUxIcau3BRU7aVEG3CcojXN4+4vPZJHkwbGvPvpGW8Hl0KawSOpFX39y0vqnMfTaBLWzIrz3dhcYb/ChdEBRZovl7io1fxIimmYwXN/5XUv3DtnqDBGkCT+9QFVp3m3Zt/YS/+KARWw1HfotwF4AfsESPPP8R/xBIRSMjaS49sjBBr9DMM2Rs2XgzQrZUNwy2d9O0w7GnbYEofuc4IZupu7seNYGNKc4fmzy86DxSN9w==");

				put("AAAAEA5eZN9PSzSRrv9pwvPDwnIkAONnQWlDDkngcqbU1hj/Ds5v/NJrcC02ejxiiRu7yw==",
						"AAAAEGk6W+urGKn9org8Q0x8t3YhvQ5tJ6+I3iKElLD0tZIgCm3RvdDnIRcQftLvizfG/Kbnwz6v1IYjZBjR3EW5JKKcArLWZCNwA209lvVvPJlULjttMSFb0o408GgsK5Ig63uzgeNnDTthSUW9Qlq7b1jPl+37ZS2ynaY+z3yujcWcHsQ+puKrrGqs8pPl1sV7yvhTyotYGqaTaKxGLu7dK6xWZOYFTIEB/5Db8kFWwgTB6l8hVe3JEkjruKvZ/5V2V4k168IB/GUyDrjeAKXGzTLjIeQlWr5YJlQDJ92pxi5+FyQhPD7hsvhXWrNRP0nrSw==");

				put("AAAAEFXKfthIISFy5Pqf/cn/M64wIA1i4x4lPT4TaTAW9DzqZnJRDCaXyGeu2OJU7HrH4A==",
						"AAAAECbrKlZO5An7GQoqI7ZaJa0aZ1Ij+iywGq3tYH3wMrSNbiSqTf85v6CmEI67pLWVjRspUg/8q4wA+QNSqKIRtO1yV8pZM5H2vcOgGrs128ptBdfwLVRrNsH1YDAld504wYai+4SOgOkkzp6MBh7LcZ39t9HurP7daDUm14zMVnUgUdbOrep2LI6LSexE1LatvDI0DvPZyCi+2/VkEO3hmajCRKeFXlTNVY/jnrtmeMLpUcxeuJPMXQxkEk8hJUpUtsgtNCje43jslZNcFyaUjJHc3TB/ttPjGboLetRcFubAXm7NtBpz0vFH3H3YfFnA8g==");

				put("AAAAEJcNZvabLRDXNnAcXE9sjdsgy9jhnJs6XrGDeccWyxU2pQY8xxoqRlO72kYOWFYviQ==",
						"AAAAEARVSwdH53H+l2NsDKUE7wmX7Ynwupvgfoun/yTzZ4VVVuvGkmFFg6Z8PBKLdJBmm1LDm4+G9H0ASFEMZWqJZKXCfd5/CWVbcM/xZyLWKywYDD481ewD3ZcT+f60BqpWUYPlPCctVrpB6NxZZphyNh8cuFMGHz49sUeLPIEFXJqyfuCM/m0Ghte8ZaPpaA55w+Ey74X3KlIGmP40g+I66/PsoFGGWHFaCgRsdgDQSlnC/6SokCM6xcSaPb21jXc75S8l4rq0Ax44Hp2cWNUpbViJMrFtZcih6q6W7d+lX9EIeY1t2ZLGM/RIX9bie/M99Q==");

				put("AAAAEETFZmcjCAv4swU1+ylWQKM/KWDVzVXkMh1Jtlf4IM7YIjPVMTkp3zF/vcXBmUeg1A==",
						"AAAAEG6NHUGXuFRzx4qSXgCIHAEGh4RigwU/TT6/EP1mnrz0vhnVxoYwHsuEHrSmtbyCdyBL3JQ7QZwtIirZtmsyWU87UGIR0b/llk/5A7devyOE8LZn6OHLvCw3H2mw019XGe4ZIVJ7M8YzXWgaG7TO9HvPF5J2KafiAKveNfcOa7rx98ddT8Shhb8YeybgVe87DE1ycZ+e4bkOFwSYj4zyozyywGEQIhlqMTeVbLGNSKnfmTLcJSQiIKQmkz1D7z3oBRVjyX/qSwNqXaYyaz0J0E+oDwRGKZQiI8J3OTHgFyHUM76oE48FXww3YWcgzj0u/g==");

				put("AAAAECNptStkcO8MzAHCNHjNOELe/EaVVxze+8dsjLGVb8htZIzpSPZT5zr9ZVvsbWBVLw==",
						"AAAAEOBnH33MketulTK1OocZFxdbLOwvx59DylYmjWZ2+Q5hQ8G9IwWZba5DHtUZbOtB0ZWsLhiMYIp42SaqCqoA5UNonbuNmu5qUs+YZQQUEf1evSq4uTCqkd91M3weA0riBZA6xs05AK214ZB9HW+JASFNW9+ec2fWFlSCns1Pie7IZbFUN89yzUEZQBNFUwIisqIB6Nmho1x9LoC5RmShG/udKWMNNFuo3RPbsAzB47Al0JRnDKKPJpn2fyL0PXojawBb0koozSaYKp8DJhLTiq5mH1GpGf3Ztk3yB36tCtjfPNlKmlbw/L31KZG2b1MZQA==");

			}
		};
		
		// Starts from an empty map, so the table ends up holding exactly these entries. HashMap
		// iteration order does not matter, since all pairs land in one serialized map.
		DatabaseDataSet dset = new DatabaseDataSet(db, "AUTHAPPS", "DATASET");
		for(String key : authApps.keySet()) {
			dset.putString(AesStringDecryptor.decrypt(key), AesStringDecryptor.decrypt(authApps.get(key)));
		}
		dset.saveToDatabase();
	}
	
	/**
	 * Maps package names to signature strings. A package with several signatures has them joined
	 * by ':' in one value, the same shape that SignatureSet.setSignatures produces. Several
	 * packages share one value.
	 */
	private static void insertSignatures(SQLiteDatabase db) {
		Map<String, String> signatures = new HashMap<String, String>() {
			{
				 put("com.lge.lifetracker", "Ye03foXThqjf7muGS9hbC/qlr4E=:nnEndtfWesiR3lW3eHsubltR5W4=");
				 put("com.lge.lgworld", "g0OROU7jJ6URgwdlqM+zjQ/oYgk=");
				 put("com.lge.qhelp", "JxluOGuHXnat9wDn6oTkxu7jPfo=");
				 put("com.lgeha.nuts", "8AMv44KBYO791wciXpNa9WYJPVw=");
				 put("com.lge.remote.setting", "JxluOGuHXnat9wDn6oTkxu7jPfo=");
				 put("com.lge.lcm", "Dq6/N8v/Uk1+Ig7W601B/A01P4s=");
				 put("com.lge.lgwallet", "AdhFsmtojY72RyBaWUTpQH5S4G4=");
				 put("com.lge.lms", "AdhFsmtojY72RyBaWUTpQH5S4G4=");
			}
		};
		DatabaseDataSet dset = new DatabaseDataSet(db, "SIGNATURES", "DATASET");
		for(String pkg : signatures.keySet()) {
			dset.putString(pkg, signatures.get(pkg));
		}
		dset.saveToDatabase();
	}
	
	private static void createSignaturesTable(SQLiteDatabase db) {
		// IF NOT EXISTS keeps this repeatable on databases that already have the table. The single
		// BLOB column matches the one-row layout that every set uses.
		db.execSQL("CREATE TABLE IF NOT EXISTS SIGNATURES (DATASET   BLOB)"); 
		insertSignatures(db);
	}
	
	/**
	 * Holds one table's row as an in-memory map whose values are all strings; numbers and booleans
	 * are stored via String.valueOf and parsed back on read. The constructor reads the row
	 * immediately, so an instance reflects the table only as it was at construction. Edits touch
	 * only the map until save runs.
	 */
	@SuppressWarnings("unchecked")
	private static abstract class DataSetBase {
		
		private String tableName = null;
		private String columnName = null;
		
		/**
		 * Never null after construction: a missing row or a null table or column name leaves it an
		 * empty HashMap. Subclasses hold this same reference through getData, so edits made
		 * through their maps change it directly.
		 */
		private Map<String, String> data = null;
		protected DataSetBase() {
			// DatabaseDataSet constructs through here, so its base map starts empty and no query
			// runs.
			this(null, null);
		}		
		
		protected DataSetBase(String tableName, String columnName) {
			this.tableName = tableName;
			this.columnName = columnName;
			
			Object object = null;
			if(cipher != null) {
				// Both names are needed to query. The row is read as raw bytes, decrypted, and
				// then deserialized by ArrayUtil.toObject.
				byte[] cipheredBytes = (tableName != null && columnName != null) ? DatabaseManager.getQuery().queryBlob(tableName, columnName, null, null) : null;
				object = cipheredBytes != null ? ArrayUtil.toObject(cipher.decrypt(cipheredBytes)) : null;				
			} else {
				object = (tableName != null && columnName != null) ? DatabaseManager.getQuery().queryObject(tableName, columnName, null, null) : null;
			}
			// Unchecked cast: the stored object is taken to be a HashMap of strings, and a row
			// holding another type fails here with ClassCastException.
			data = object != null ? (HashMap<String, String>) object : new HashMap<String, String>();
		}
		
		protected long getLong(String key, long defaultValue) {
			// A key present with a null or non-numeric value makes Long.parseLong throw
			// NumberFormatException. Only an absent key yields the default.
			return data.containsKey(key) ? Long.parseLong(data.get(key)) : defaultValue;
		}
		
		protected String getString(String key, String defaultValue) {
			return data.containsKey(key) ? data.get(key) : defaultValue;
		}
		
		protected void putInt(String key, int value) {
			if(key != null) {
				data.put(key, String.valueOf(value));
			}
		}
		
		protected void putAll(Map<String, String> map) {
			if(map != null) {
				data.putAll(map);
			}
		}
		
		/**
		 * Deletes every row first, then inserts one serialized row only if the map has entries, so
		 * an empty map leaves the table with no rows. Returns true in both cases without checking
		 * the insert result.
		 */
		protected boolean save() {
			Logger.debug("Delete [%s]", tableName);
			DatabaseManager.getWriter().delete(tableName, null, null);
			if(data.size() == 0) {
				Logger.debug("No data to insert into [%s]", tableName);
				return true;
			} else { 
				ContentValues values = new ContentValues();
				if(cipher != null) {
					values.put(columnName, cipher.encrypt(ArrayUtil.toByteArray(data)));
				} else {
					values.put(columnName, ArrayUtil.toByteArray(data));
				}
				
				DatabaseManager.getWriter().insert(tableName, null, values);
			}
			return true;
		}
		
		protected boolean getBoolean(String key, boolean defaultValue) {
			// Boolean.parseBoolean accepts "true" in any letter case and turns anything else, null
			// included, into false.
			return data.containsKey(key) ? Boolean.parseBoolean(data.get(key)) : defaultValue;
		}
		
		protected void putLong(String key, long value) {
			if(key != null) {
				data.put(key, String.valueOf(value));
			}
		}
		
		/**
		 * A null value is still stored under its key. The key then counts toward containsKey and
		 * isEmpty, even though getString returns null for it.
		 */
		protected void putString(String key, String value) {
			if(key != null) {
				data.put(key, value);
			}
		}
		
		protected void putBoolean(String key, boolean value) {
			if(key != null) {
				data.put(key, String.valueOf(value));
			}
		}
		
		/**
		 * Empties only the map; the table changes when save next runs.
		 */
		protected boolean clear() {
			data.clear();
			return true;
		}
		
		protected boolean isEmpty() { return data.size() == 0; }
		
		protected Map<String, String> getData() { return data; }
	}
	
	/**
	 * Writes through the SQLiteDatabase handed in, for use during setup. Its base constructor runs
	 * with null names, so it never reads the existing row; the table and column are kept here
	 * instead.
	 */
	public static class DatabaseDataSet extends DataSetBase {
		private SQLiteDatabase database = null;
		private String table = null;
		private String column = null;
		private DatabaseDataSet(SQLiteDatabase db, String tableName, String columnName) {
			this.database = db;
			this.table = tableName;
			this.column = columnName;
		}
		
		/**
		 * Reads the first row's blob and writes it back encrypted, replacing all rows with that
		 * single one. The bytes are encrypted exactly as read, with no check of their current
		 * form, so each call adds one more layer. Returns false when no cipher is set or no
		 * non-null blob is found, and true only when the new insert succeeds.
		 */
		private boolean encryptStoredRow() {
			boolean result = false;
			if(cipher != null) {
				Cursor cursor = database.query(
						table, 
						new String[] {column}, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null
				);
			
				byte[] stored = cursor.moveToFirst() ? cursor.getBlob(0) : null;
				// The cursor is closed before the delete and the insert run.
				cursor.close();
				if(stored != null) {
					ContentValues values = new ContentValues();
					// stored blob is written back through the cipher
					values.put(column, cipher.encrypt(stored));
					
					database.delete(table, null, null);
					result = database.insert(table, null, values) != -1;
				}
			}
			return result;
		}
		
		/**
		 * Unlike save, this inserts even when the map is empty, storing a serialized empty map. It
		 * reports the insert's outcome, since insert returns -1 on failure.
		 */
		public boolean saveToDatabase() {
			ContentValues values = new ContentValues();
			if(cipher != null) {
				values.put(column, cipher.encrypt(ArrayUtil.toByteArray(super.getData())));
			} else {
				values.put(column, ArrayUtil.toByteArray(super.getData()));
			}
			database.delete(table, null, null);
			return database.insert(table, null, values) != -1;
		}
		
	}
	
	/**
	 * Class for querying AUTHAPPS information from the database.
	 */
	public static class AuthAppSet extends DataSetBase {
		/**
		 * Builds a fresh AuthAppSet on each call, so every lookup reads the current AUTHAPPS row.
		 */
		public static boolean isAuthorized(String pkgName) {
			return getInstance().getApps().containsKey(pkgName);
		}
		
		public static void checkAuthorized(String pkgName) throws Exception {
			// The two fixed names pass without any table lookup. Any other name missing from
			// AUTHAPPS makes this throw, with the name in the message.
			if(!"LGA.STARTUP".equals(pkgName)
					&& !"LGA.SETTING".equals(pkgName)
					&& !isAuthorized(pkgName)) {
				throw new Exception("Unauthorized app\n(" + pkgName + ")");
			}
			
		}
		
		public static AuthAppSet getInstance() {
			AuthAppSet dset = new AuthAppSet();
			dset.load();
			return dset;
		}
		
		/**
		 * After load this is the same map object as the base data; before load it is null.
		 */
		private Map<String, String> apps = null;
		private AuthAppSet(){
			super("AUTHAPPS", "DATASET");
		}
		
		public DataSetBase load() {
			apps = super.getData();
			return this;
		}
		
		public Map<String, String> getApps() { return apps; }
		
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			
			for(Map.Entry<String,String> entry : apps.entrySet()) {
				b.append(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			
			return b.toString();
		}
	}
	
	/**
	 * Class for querying TOKEN information from the database.
	 */
	public static class TokenSet extends DataSetBase {
		/**
		 * load copies the four stored values into the public fields, and a missing DATEOFADDED
		 * gives 0.
		 */
		public static TokenSet getInstance() {
			TokenSet dset = new TokenSet();
			dset.load();
			return dset;
		}
		
		public String token = null;
		public String tokenSecret = null;
		public String apiEndpoint = null;
		public long dateOfAdded = 0L;
		
		private TokenSet(){
			super("TOKEN", "DATASET");
		}

		public DataSetBase load() {
			token = super.getString("TOKEN", null);
			tokenSecret = super.getString("TOKENSECRET", null);
			apiEndpoint = super.getString("APIENDPOINT", null);
			dateOfAdded = super.getLong("DATEOFADDED", 0L);
			return this;
		}
		
		/**
		 * Puts the fields back into the loaded map, so keys other than these four survive, then
		 * replaces the row. Null fields are stored as null-valued keys.
		 */
		public boolean saveFields() {
			super.putString("TOKEN", token);
			super.putString("TOKENSECRET", tokenSecret);
			super.putString("APIENDPOINT", apiEndpoint);
			super.putLong("DATEOFADDED", dateOfAdded);
			return super.save();
		}
	
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			b
				.append("token=" + token + "\n")
				.append("tokenSecret=" + tokenSecret + "\n")
				.append("apiEndpoint=" + apiEndpoint + "\n")
				.append("dateOfAdded=" + dateOfAdded + "\n")
				;
			return b.toString();
		}
		
		/**
		 * The row is read, the map is emptied, and save then deletes all rows without inserting,
		 * which leaves TOKEN with no rows. The return value is always true.
		 */
		public static boolean reset() {
			TokenSet dset = new TokenSet();
			dset.clear();
			return dset.save();
		}
	}
	
	/**
	 * Class for querying SIGNATURE information.
	 */
	public static class SignatureSet extends DataSetBase {
		private Map<String, String> signatures = null;
		private SignatureSet() {
			super("SIGNATURES", "DATASET");
		}

		public static SignatureSet getInstance() {
			SignatureSet dset = new SignatureSet();
			dset.load();
			return dset;
		}
		
		/**
		 * A null or empty argument returns false and changes nothing. Otherwise the existing
		 * entries are cleared and each package's list is joined with StringUtil.join, using ':' as
		 * the separator. Nothing is written until saveSignatures runs.
		 */
		public boolean setSignatures(Map<String, List<String>> certs) {
			boolean result = false;
			if(certs != null && !certs.isEmpty()) {
				// signatures is the base map itself, so this also clears what save will write. It
				// needs load to have run, because before that the field is null.
				signatures.clear();

				for(Map.Entry<String, List<String>> entry : certs.entrySet()) {
					signatures.put(entry.getKey(), StringUtil.join(entry.getValue(), ":"));
				}
				result = true;
			}
			return result;
		}
		
		public DataSetBase load() {
			signatures = super.getData();
			return this;
		}
		
		/**
		 * putAll copies the map onto itself, since both are the same object; save then replaces
		 * the row.
		 */
		public boolean saveSignatures() {
			super.putAll(signatures);
			return super.save();
		}
		
		public Map<String, String> getSignatures() { return signatures; }
		
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			
			for(Map.Entry<String,String> entry : signatures.entrySet()) {
				b.append(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			
			return b.toString();
		}
		
	}
	
	/**
	 * Class for querying the SIGNIN information.
	 */
	public static class SignInSet extends DataSetBase {
		/**
		 * Reads SIGNIN afresh on each call.
		 */
		public static boolean hasEntry(String key) {
			return getInstance().entries.containsKey(key);
		}
		
		public static SignInSet getInstance() {
			SignInSet dset = new SignInSet();
			dset.load();
			return dset;
		}

		public static boolean reset() {
			SignInSet dset = new SignInSet();
			dset.clear();
			return dset.save();
		}
		
		private Map<String, String> entries = null;
		private SignInSet() {
			super("SIGNIN", "DATASET");
		}

		/**
		 * Changes stay in memory until saveMap runs.
		 */
		public void remove(String key) {
			if(key != null) {
				entries.remove(key);
			}
		}
		
		public void putEntry(String key, String value) {
			if(key != null) {
				entries.put(key, value);
			}
		}
		
		public DataSetBase load() {
			entries = super.getData();
			return this;
		}
		
		public boolean saveMap() {
			super.putAll(entries);
			return super.save();
		}

		/**
		 * Empties the base map but writes nothing. A later saveMap takes the empty-map path and
		 * leaves SIGNIN with no rows.
		 */
		public void clearEntries() {
			entries.clear();
		}
		
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			
			for(Map.Entry<String,String> entry : entries.entrySet()) {
				b.append(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			
			return b.toString();
		}
		
	}
	
	/**
	 * Class for querying the ACCOUNT information
	 */
	public static class AccountSet extends DataSetBase {
		/**
		 * Each field maps to an upper-case key of the same letters in the stored map.
		 */
		public String userId = null, displayName = null, userNo = null, userType = null, userName = null, firstName = null, lastName = null, countryCode = null, countryName = null
				 		     , age = null, gender = null, dateOfBirth = null, address = null, street = null, city = null, state = null, zip = null, secondaryEmail = null, mobileNumber = null
				 		     ;
		public boolean 	isSsoId = false, 
				isAuthenticated = false,
				isBlackListed = false,
				allowReceiveEmail = false,
				allowReceiveSms = false,
				needToChangePasswd = false,
				needToChangeId = false,
				periodicPasswordChange = false
				;
		
		public static AccountSet getInstance() {
			AccountSet dset = new AccountSet();
			dset.load();
			return dset;
		}
		
		/**
		 * Same pattern as TokenSet.reset: the map is emptied, then save deletes every ACCOUNT row
		 * and inserts none.
		 */
		public static boolean reset() {
			AccountSet dset = new AccountSet();
			dset.clear();
			return dset.save();
		}
		
		/**
		 * True when the stored map has any key. After saveAccount the map always holds 27 keys,
		 * even with every field null, because null strings are stored as null-valued keys.
		 */
		public static boolean hasAccount() {
			return !getInstance().isEmpty();
		}
		
		private AccountSet() {
			super("ACCOUNT", "DATASET");
		}
		
		public DataSetBase load() {
			userId = super.getString("USERID", null);
			displayName = super.getString("DISPLAYNAME", null);
			userNo = super.getString("USERNO", null);
			userType = super.getString("USERTYPE", null);
			userName = super.getString("USERNAME", null);
			firstName = super.getString("FIRSTNAME", null);
			lastName = super.getString("LASTNAME", null);
			countryCode = super.getString("COUNTRYCODE", null);
			countryName = super.getString("COUNTRYNAME", null);
			age = super.getString("AGE", null);
			gender = super.getString("GENDER", null);
			dateOfBirth = super.getString("DATEOFBIRTH", null);
			address = super.getString("ADDRESS", null);
			street = super.getString("STREET", null);
			city = super.getString("CITY", null);
			state = super.getString("STATE", null);
			zip = super.getString("ZIP", null);
			secondaryEmail = super.getString("SECONDARYEMAIL", null);
			mobileNumber = super.getString("MOBILENUMBER", null);
			
			isSsoId = super.getBoolean("ISSSOID", false);
			isAuthenticated = super.getBoolean("ISAUTHENTICATED", false);
			isBlackListed = super.getBoolean("ISBLACKLISTED", false);
			allowReceiveEmail = super.getBoolean("ALLOWRECEIVEEMAIL", false);
			allowReceiveSms = super.getBoolean("ALLOWRECEIVESMS", false);
			needToChangePasswd = super.getBoolean("NEEDTOCHANGEPASSWD", false);
			needToChangeId = super.getBoolean("NEEDTOCHANGEID", false);
			periodicPasswordChange = super.getBoolean("PERIODICPASSWORDCHANGE", false);
			
			return this;
		}
		
		/**
		 * Writes all 19 string fields and 8 boolean fields into the loaded map, then replaces the
		 * row. Unrelated keys already in the map are kept.
		 */
		public boolean saveAccount() {
			super.putString("USERID", userId);
			super.putString("DISPLAYNAME", displayName);
			super.putString("USERNO", userNo);
			super.putString("USERTYPE", userType);
			super.putString("USERNAME", userName);
			super.putString("FIRSTNAME", firstName);
			super.putString("LASTNAME", lastName);
			super.putString("COUNTRYCODE", countryCode);
			super.putString("COUNTRYNAME", countryName);
			super.putString("AGE", age);
			super.putString("GENDER", gender);
			super.putString("DATEOFBIRTH", dateOfBirth);
			super.putString("ADDRESS", address);
			super.putString("STREET", street);
			super.putString("CITY", city);
			super.putString("STATE", state);
			super.putString("ZIP", zip);
			super.putString("SECONDARYEMAIL", secondaryEmail);
			super.putString("MOBILENUMBER", mobileNumber);
			
			super.putBoolean("ISSSOID", isSsoId);
			super.putBoolean("ISAUTHENTICATED", isAuthenticated);
			super.putBoolean("ISBLACKLISTED", isBlackListed);
			super.putBoolean("ALLOWRECEIVEEMAIL", allowReceiveEmail);
			super.putBoolean("ALLOWRECEIVESMS", allowReceiveSms);
			super.putBoolean("NEEDTOCHANGEPASSWD", needToChangePasswd);
			super.putBoolean("NEEDTOCHANGEID", needToChangeId);
			super.putBoolean("PERIODICPASSWORDCHANGE", periodicPasswordChange);
			
			return super.save();
		}
		
		@Override
		public String toString() {
			StringBuffer b = new StringBuffer();
			b
				.append("userId=" + userId + "\n")
				.append("displayName=" + displayName + "\n")
				.append("userNo=" + userNo + "\n")
				.append("userType=" + userType + "\n")
				.append("userName=" + userName + "\n")
				.append("firstName=" + firstName + "\n")
				.append("lastName=" + lastName + "\n")
				.append("countryCode=" + countryCode + "\n")
				.append("countryName=" + countryName + "\n")
				.append("age=" + age + "\n")
				.append("gender=" + gender + "\n")
				.append("dateOfBirth=" + dateOfBirth + "\n")
				.append("address=" + address + "\n")
				.append("street=" + street + "\n")
				.append("city=" + city + "\n")
				.append("state=" + state + "\n")
				.append("zip=" + zip + "\n")
				.append("mobileNumber=" + mobileNumber + "\n")
				.append("isSsoId=" + isSsoId + "\n")
				.append("isAuthenticated=" + isAuthenticated + "\n")
				.append("isBlackListed=" + isBlackListed + "\n")
				.append("allowReceiveEmail=" + allowReceiveEmail + "\n")
				.append("allowReceiveSms=" + allowReceiveSms + "\n")
				.append("needToChangePasswd=" + needToChangePasswd + "\n")
				.append("needToChangeId=" + needToChangeId + "\n")
				.append("periodicPasswordChange=" + periodicPasswordChange + "\n")
				;
			
			return b.toString();
		}
	}
	
}
