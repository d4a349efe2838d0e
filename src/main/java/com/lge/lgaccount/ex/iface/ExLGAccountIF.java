package com.lge.lgaccount.ex.iface;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <h1>LG Account I/F</h1>
 *<p>
 * {@link ExLGAccountIF} is an interface class between LG Account framework and LG Account-related applications. 
 * </p>
 * 
 * @version 3.6
 * @see ExLGAccountService
 *
 */
public class ExLGAccountIF {
	/**
	 * TAG repeats the version held in VERSION, so change both together.
	 */
	public static final String TAG	    = "LG Account I/F v3.6";
	public static final String VERSION	= "3.6";

	/**
	 * Map of values read from the LG Account content provider
	 * 
	 */
	private static class Dataset {
		/**
		 * The table argument is appended as a path segment after CONTENT_URI, so table "TOKEN"
		 * queries CONTENT_URI + "/TOKEN".
		 */
		private static final String CONTENT_URI = "content://com.lge.lgaccount.provider";
		/**
		 * Never null once the constructor returns: a map that could not be read is replaced with
		 * an empty one.
		 */
		private Map<String, String> dataset = null;

		@SuppressWarnings("unchecked")
		public Dataset(Context context, String table, String column) {
			Cursor cursor = null;
			ObjectInputStream ois = null;
			
			Object obj = null;
			try {
				// Thrown only to reach the catch below and fall back to the empty map.
				if (context == null || table == null || column == null) throw new NullPointerException("Invalid parameter");
				Uri uri = Uri.parse(CONTENT_URI+"/"+table);
				// Only the named column is requested. The blob is read from column
				// 0 of the first row, and any further rows are ignored.
				String[] projection = { column };
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				
				if (cursor == null || !cursor.moveToFirst()) throw new Exception("No entries in "+table);
				
				// Deserialization goes through the class filter in openMapStream, so a blob
				// holding any other type fails here and yields an empty map.
				ois = openMapStream(cursor.getBlob(0));
				obj = ois.readObject();
			} catch (Exception e) {
				obj = null;
			} finally {
				try {
					if (cursor != null) cursor.close();
					if (ois != null) ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// LinkedHashMap extends HashMap, so both map types admitted by openMapStream pass this
			// cast.
			dataset = (obj != null) ? (HashMap<String, String>)obj : new HashMap<String, String>();
		}

		/**
		 * Limits deserialization to HashMap, LinkedHashMap and String. Any other class in the
		 * stream aborts readObject with InvalidClassException, including one nested inside the
		 * map.
		 */
		private static ObjectInputStream openMapStream(byte[] bytes) throws IOException {
			return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!HashMap.class.getName().equals(name)
							&& !LinkedHashMap.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in dataset");
					}
					return super.resolveClass(desc);
				}

				// Dynamic proxy classes are never admitted.
				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in dataset");
				}
			};
		}

		/**
		 * Boolean.parseBoolean returns true only for "true" in any letter case, so "1", "yes" or a
		 * null value give false. The default applies only when the key is absent.
		 */
		public boolean getBoolean(String key, boolean value) {
			return dataset.containsKey(key) ? Boolean.parseBoolean(dataset.get(key)) : value;
		}

		/**
		 * Returns the internal map itself, not a copy, so changes made by the caller are seen by
		 * later getters.
		 */
		public Map<String, String> getData() {
			return dataset;
		}

		/**
		 * The default applies only when the key is absent. A present value that is non-numeric or
		 * null throws NumberFormatException to the caller.
		 */
		public long getLong(String key, long value) {
			return dataset.containsKey(key) ? Long.parseLong(dataset.get(key)) : value;
		}

		/**
		 * Returns null both when the key is absent and when it maps to null.
		 */
		public String getString(String key) {
			return dataset.containsKey(key) ? dataset.get(key) : null;
		}
	}

	/**
	 * LG Account Status
	 * 
	 */
	public static enum Status {
		/**
		 * Constants follow the order in which getStatus checks them. SIGNED_IN is the only state
		 * that lets getToken and getUser return data.
		 */
		NOT_ENABLED("LG Account is not enabled"), 
		NOT_AUTHORIZED("Your application is not authorized"), 
		NOT_SIGNED_IN("You are not signed in"), 
		SIGNED_IN("You are signed in");

		private String message = null;
		Status(String message) {
			this.message = message;
		}
		public String getMessage() {
			return message;
		}
	}

	/**
	 * LG Account Exception Message
	 */
	public static class LGAccountException extends Exception {
		private static final long serialVersionUID = 1L;

		private Status status = null;
		/**
		 * The status message becomes the exception message, so callers can branch on getStatus()
		 * instead of parsing text.
		 */
		public LGAccountException(Status status) {
			this.status = status;
		}
		public String getMessage() {
			return status.getMessage();
		}
		public Status getStatus() {
			return status;
		}
	}

	/**
	 * Token information
	 */
	public static class Token {
		/** Access token */
		public String token = null;
		/** Access token secret */
		public String tokenSecret = null;
		/** API endpoint URL */
		public String apiEndpoint = null;
		/** Date added */
		public long dateOfAdded = 0;
	}

	/**
	 * User's profile information
	 */
	public static class User {
		/** User's account id */
		public String userId = null;
		/** Display name for user interface purpose */
		public String displayName = null;
		/** User number */
		public String userNo = null;
		/** User type */
		public String userType = null;
		/** User name */
		public String userName = null;
		/** First name */
		public String firstName = null;
		/** Last name */
		public String lastName = null;
		/** Country code */
		public String countryCode = null;
		/** Country name */
		public String countryName = null;
		/** User's age */
		public String age = null;
		/** User's gender */
		public String gender = null;
		/** User's birthday */
		public String dateOfBirth = null;
		/** User's address */
		public String address = null;
		/** User's street address */
		public String street = null;
		/** User's city */
		public String city = null;
		/** User's state name */
		public String state = null;
		/** User's zip code */
		public String zip = null;
		/** User's secondary email address */
		public String secondaryEmail = null;
		/** User's mobile number */
		public String mobileNumber = null;
	}

	/**
	 * Constants of metadata for LG Account-related applications
	 * 
	 */
	public static class Meta {
		/**
		 * <h1>com.lge.lgaccount.meta.app_id</h1>
		 * <p>
		 * Meta data for registered application id
		 * </p>
		 */
		public static final String APP_ID = "com.lge.lgaccount.meta.app_id";

		/**
		 * <h1>com.lge.lgaccount.meta.service_code</h1>
		 * <p>
		 * Meta data for application's default service_code.
		 * </p>
		 */
		public static final String SERVICE_CODE = "com.lge.lgaccount.meta.service_code";

		/**
		 * <h1>com.lge.lgaccount.meta.display_name</h1>
		 * <p>
		 * Meta data for display name.
		 * </p>
		 */
		public static final String DISPLAY_NAME = "com.lge.lgaccount.meta.display_name";

		/**
		 * <h1>com.lge.lgaccount.meta.display_icon</h1>
		 * <p>
		 * Meta data for display icon.
		 * </p>
		 */
		public static final String DISPLAY_ICON = "com.lge.lgaccount.meta.display_icon";

		/**
		 * <h1>com.lge.lgaccount.meta.display_order</h1>
		 * <p>
		 * Meta data for display order.
		 * </p>
		 */
		public static final String DISPLAY_ORDER = "com.lge.lgaccount.meta.display_order";
	}

	/**
	 * Constants of action for LG Account framework and {@link ExLGAccountService}
	 * 
	 */
	public static class Action {
		/**
		 * <h1>com.lge.lgaccount.action.UPDATE_TOKEN</h1>
		 * <p>
		 * Requests access token update
		 * </p>
		 */
		public static final String UPDATE_TOKEN = "com.lge.lgaccount.action.UPDATE_TOKEN";

		/**
		 * <h1>com.lge.lgaccount.action.TOKEN_UPDATED</h1>
		 * <p>
		 * Access token has been updated
		 * </p>
		 */
		public static final String TOKEN_UPDATED = "com.lge.lgaccount.action.TOKEN_UPDATED";

		/**
		 * <h1>com.lge.lgaccount.action.UPDATE_TOS</h1>
		 * <p>
		 * Requests term-of-service update
		 * </p>
		 */
		public static final String UPDATE_TOS = "com.lge.lgaccount.action.UPDATE_TOS";

		/**
		 * <h1>com.lge.lgaccount.action.TOS_UPDATED</h1>
		 * <p>
		 * Terms of service have been updated
		 * </p>
		 */
		public static final String TOS_UPDATED = "com.lge.lgaccount.action.TOS_UPDATED";

		/**
		 * <h1>com.lge.lgaccount.action.CONFIRM_USER</h1>
		 * <p>
		 * Requests user confirmation
		 * </p>
		 */
		public static final String CONFIRM_USER = "com.lge.lgaccount.action.CONFIRM_USER";

		/**
		 * <h1>com.lge.lgaccount.action.USER_CONFIRMED</h1>
		 * <p>
		 * User has been confirmed
		 * </p>
		 */
		public static final String USER_CONFIRMED = "com.lge.lgaccount.action.USER_CONFIRMED";

		/**
		 * <h1>com.lge.lgaccount.action.USERINFO_CHANGED</h1>
		 * <p>
		 * User's information has been changed
		 * </p>
		 */
		public static final String USERINFO_CHANGED = "com.lge.lgaccount.action.USERINFO_CHANGED";

		/**
		 * <h1>com.lge.lgaccount.action.ACCOUNT_ADDED</h1>
		 * <p>
		 * An account has been added in LG Account
		 * </p>
		 */
		public static final String ACCOUNT_ADDED = "com.lge.lgaccount.action.ACCOUNT_ADDED";

		/**
		 * <h1>com.lge.lgaccount.action.ACCOUNT_REMOVED</h1>
		 * <p>
		 * An account has been removed from LG Account
		 * </p>
		 */
		public static final String ACCOUNT_REMOVED = "com.lge.lgaccount.action.ACCOUNT_REMOVED";

		/**
		 * <h1>com.lge.lgaccount.action.WAKEUP</h1>
		 * <p>
		 * Wakes up the LG Account service
		 * </p>
		 */
		public static final String WAKEUP = "com.lge.lgaccount.action.WAKEUP";

		/**
		 * <h1>com.lge.lgaccount.action.ADD_ACCOUNT</h1>
		 * <p>
		 * Request to add account
		 * </p>
		 */
		public static final String ADD_ACCOUNT = "com.lge.lgaccount.action.ADD_ACCOUNT";

		/**
		 * <h1>com.lge.lgaccount.action.REMOVE_ACCOUNT</h1>
		 * <p>
		 * Request to remove account
		 * </p>
		 */
		public static final String REMOVE_ACCOUNT = "com.lge.lgaccount.action.REMOVE_ACCOUNT";

		/**
		 * <h1>com.lge.lgaccount.action.SHOW_TOS</h1>
		 * <p>
		 * Request to show up terms of service. 
		 * </p>
		 */
		public static final String SHOW_TOS = "com.lge.lgaccount.action.SHOW_TOS";

		/**
		 * <h1>com.lge.lgaccount.action.SHOW_ACCOUNT_INFO</h1>
		 * <p>
		 * Request to show up account information. 
		 * </p>
		 */
		public static final String SHOW_ACCOUNT_INFO = "com.lge.lgaccount.action.SHOW_ACCOUNT_INFO";

		/**
		 * <h1>com.lge.setupwizard_flowcontroller.Next</h1>
		 * <p>
		 * Moves the setup wizard forward, used with {@link Extra#STARTUPWIZARD_FLOW} set to {@link Extra#STARTUPWIZARD_NEXT}
		 * </p>
		 */
		public static final String STARTUPWIZARD_NEXT = "com.lge.setupwizard_flowcontroller.Next";

		/**
		 * <h1>com.lge.setupwizard_flowcontroller.Back</h1>
		 * <p>
		 * Moves the setup wizard back, used with {@link Extra#STARTUPWIZARD_FLOW} set to {@link Extra#STARTUPWIZARD_BACK}
		 * </p>
		 */
		public static final String STARTUPWIZARD_BACK = "com.lge.setupwizard_flowcontroller.Back";

		/**
		 * <h1>com.lge.lgaccount.action.SHOW_STARTUP</h1>
		 * <p>
		 * Request to show up startup wizard. 
		 * </p>
		 */
		public static final String SHOW_STARTUPWIZARD = "com.lge.lgaccount.action.SHOW_STARTUP";

		/**
		 * <h1>com.lge.lgaccount.action.IBINDER</h1>
		 * <p>
		 * Action for binding the IBinder. 
		 * </p>
		 */
		public static final String IBINDER = "com.lge.lgaccount.action.IBINDER";
	}

	/**
	 * Parameter of {@link Action}
	 * 
	 */
	public static class Extra {
		public static final String COUNTRY_CODE = "com.lge.lgaccount.extra.COUNTRY_CODE";

		public static final String SERVICE_CODE = "com.lge.lgaccount.extra.SERVICE_CODE";

		/**
		 * <h1>com.lge.lgaccount.extra.description</h1>
		 * <p>
		 * Parameter for description
		 * </p>
		 */
		public static final String DESCRIPTION = "com.lge.lgaccount.extra.description";

		/**
		 * <h1>com.lge.lgaccount.extra.result</h1>
		 * <p>
		 * Parameter for result
		 * </p>
		 */
		public static final String RESULT = "com.lge.lgaccount.extra.result";

		/**
		 * <h1>com.lge.lgaccount.extra.app_id</h1>
		 * <p>
		 * Parameter for application id
		 * </p>
		 */
		public static final String APP_ID = "com.lge.lgaccount.extra.app_id";

		/** Parameter for StartUpWizard Flow */
		public static final String STARTUPWIZARD_FLOW = "com.android.LGSetupWizard.extra.flowcontroller";
		/** Parameter for StartUpWizard back */
		public static final String STARTUPWIZARD_BACK = "Back";
		/** Parameter for StartUpWizard next */
		public static final String STARTUPWIZARD_NEXT = "Next";

		/** Parameter for accessing point */
		public static final String ACCESS_POINT = "com.lge.lgaccount.extra.access_point";

		/**
		 * <h1>com.lge.lgaccount.extra.USER_ID</h1>
		 * <p>
		 * Parameter for user's id
		 * </p>
		 */
		public static final String USER_ID = "com.lge.lgaccount.extra.USER_ID";

		/**
		 * <h1>com.lge.lgaccount.extra.app_ids</h1>
		 * <p>
		 * Parameter for application ids
		 * </p>
		 */
		public static final String APP_IDS = "com.lge.lgaccount.extra.app_ids";

	}

	/**
	 * Get LG Account token information
	 * 
	 * @param context
	 *            Application's context
	 * @param appId
	 *            Application id
	 * @param extra
	 *            Not used
	 * @return Token
	 * @throws LGAccountException
	 * @see Token
	 */
	public static Token getToken(Context context, String appId, String extra) throws LGAccountException {
		// Data is read only in the SIGNED_IN state. Any other state is thrown so the caller learns
		// which step is missing.
		if (getStatus(context, appId) != Status.SIGNED_IN) throw new LGAccountException(getStatus(context, appId));
		
		Dataset data = new Dataset(context, "TOKEN", "DATASET");
		Token token = new Token();
		token.token				= data.getString("TOKEN");
		token.tokenSecret		= data.getString("TOKENSECRET");
		token.apiEndpoint		= data.getString("APIENDPOINT");
		// Fields whose keys are absent stay null, and dateOfAdded stays 0. A non-numeric
		// DATEOFADDED throws NumberFormatException out of this method.
		token.dateOfAdded		= data.getLong("DATEOFADDED", 0);

		return token;
	}

	/**
	 * Get LG Account user information
	 * 
	 * @param context
	 *            Application's context
	 * @param appId
	 *            Application id
	 * @return User
	 * @throws LGAccountException
	 * @see User
	 */
	public static User getUser(Context context, String appId) throws LGAccountException {
		if (getStatus(context, appId) != Status.SIGNED_IN) throw new LGAccountException(getStatus(context, appId));
		
		// User fields come from the ACCOUNT dataset, and an absent key leaves the matching field
		// null.
		Dataset data = new Dataset(context, "ACCOUNT", "DATASET");
		User user = new User();
		user.userId		    = data.getString("USERID");
		user.displayName    = data.getString("DISPLAYNAME");
		user.userNo			= data.getString("USERNO");
		user.userType		= data.getString("USERTYPE");
		user.userName   	= data.getString("USERNAME");
		user.firstName	    = data.getString("FIRSTNAME");
		user.lastName  		= data.getString("LASTNAME");
		user.countryCode    = data.getString("COUNTRYCODE");
		user.countryName    = data.getString("COUNTRYNAME");
		user.age			= data.getString("AGE");
		user.gender 		= data.getString("GENDER");
		user.dateOfBirth	= data.getString("DATEOFBIRTH");
		user.address  	    = data.getString("ADDRESS");
		user.street 		= data.getString("STREET");
		user.city	        = data.getString("CITY");
		user.state 			= data.getString("STATE");
		user.zip     	    = data.getString("ZIP");
		
		user.secondaryEmail = data.getString("SECONDARYEMAIL");
		user.mobileNumber   = data.getString("MOBILENUMBER");

		return user;
	}

	/**
	 * Get LG Account status
	 * 
	 * @param context
	 *            Application's context
	 * @param appId
	 *            Application id
	 * @return Status
	 * @see Status
	 */
	public static Status getStatus(Context context, String appId) {
		// Each of the three datasets is a separate provider query, and an unreadable one acts as
		// an empty map.
		Dataset sysData  = new Dataset(context, "SETTINGS", "DATASET");
		Dataset appData  = new Dataset(context, "AUTHAPPS", "DATASET");
		Dataset userData = new Dataset(context, "SIGNIN",   "DATASET");

		// Absent or unreadable settings count as disabled, so any provider failure reports
		// NOT_ENABLED first.
		boolean enabled = sysData.getBoolean("ENABLED", false);
		if (!enabled) return Status.NOT_ENABLED;

		Map<String, String> apps = appData.getData();
		// Authorization means appId is one of the AUTHAPPS keys; the values are not inspected.
		if (!apps.containsKey(appId)) return Status.NOT_AUTHORIZED;

		Map<String, String> user = userData.getData();
		// Sign-in is also per application: appId must be a key of the SIGNIN dataset.
		if (!user.containsKey(appId)) return Status.NOT_SIGNED_IN;
		else return Status.SIGNED_IN;
	}
}
