/*
 * Reads account state from a content provider at CONTENT_URI and registers the calling app with
 * it. getStatus first asks the provider through a call method, checking an AUTHAPPS table instead
 * when that call returns no Bundle, and then looks for the app id in a SIGNIN table. getUser and
 * getToken require SIGNED_IN before they read the ACCOUNT or TOKEN table. Every table read goes
 * through Dataset, which deserializes one blob into a string map and falls back to an empty map
 * when the read fails. registerApplication encrypts a short identifying string with a supplied RSA
 * private key and sends it through a second provider call.
 */
package com.lge.lgaccount.iface;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class LGAccountIF {
    public static final String VERSION = "4.0";
    /**
     * Evaluates to "LG Account I/F v4.0", used as the log tag.
     */
    public static final String TAG = "LG Account I/F v" + VERSION;
    /**
     * Table reads append "/" and a table name, for example CONTENT_URI + "/SIGNIN"; provider calls
     * use the bare URI.
     */
    private static final String CONTENT_URI = "content://com.lge.lgaccount.provider";
    
    /**
     * Outcomes of getStatus, each with a message that LGAccountException reports.
     */
    public static enum Status {
        NOT_ENABLED("LG Account is not enabled"),
        NOT_AUTHORIZED("Your application is not authorized"),
        NOT_SIGNED_IN("You are not signed in"),
        SIGNED_IN("You are signed in");
        
        private String message = null;
        
        private Status(String message) {
            this.message = message;
        }
        
        public String getMessage() {
            return message;
        }
    };
    
    /**
     * NOT_SUPPORT means the provider call returned no Bundle; FAIL covers bad input, key or cipher
     * errors, exceptions and a false result.
     */
    public static enum RegisteredStatus {
        NOT_SUPPORT("LG Account does not support to register function"),
        FAIL("Your application does not registered"),
        SUCCESS("Complete to register");
        
        private String message = null;

        private RegisteredStatus(String message) {
            this.message = message;
        }
        
        public String getMessage() {
            return message;
        }
    };
    
    /**
     * Every field is copied from the ACCOUNT map by getUser, and any key absent from that map
     * leaves its field null.
     */
    public static class User {
        public String userId = null;
        public String displayName = null;
        public String userNo = null;
        public String userType = null;
        public String userName = null;
        public String firstName = null;
        public String lastName = null;
        public String countryCode = null;
        public String countryName = null;
        public String age = null;
        public String gender = null;
        public String dateOfBirth = null;
        public String address = null;
        public String street = null;
        public String city = null;
        public String state = null;
        public String zip = null;
        public String secondaryEmail = null;
        public String mobileNumber = null;
    }
    
    /**
     * dateOfAdded is parsed from the TOKEN map as a long and stays 0 when the key is absent.
     */
    public static class Token {
        public String token = null;
        public String tokenSecret = null;
        public String apiEndpoint = null;
        public long dateOfAdded = 0;
    }
    
    /**
     * Callers in this class pass the status that getStatus just returned, so getMessage has a
     * non-null status to read.
     */
    public static class LGAccountException extends Exception {
        private static final long serialVersionUID = 1L;
        private Status status = null;
        
        public LGAccountException(Status status) {
            this.status = status;
        }
        
        @Override
        public String getMessage() {
            return status.getMessage();
        }
        
        public Status getStatus() {
            return status;
        }
    }
    
    /**
     * Intent action strings used with the account provider; this class only defines them.
     */
    public static class Action {
        public static final String WAKEUP = "com.lge.lgaccount.action.WAKEUP";
        public static final String UPDATE_TOS = "com.lge.lgaccount.action.UPDATE_TOS";
        public static final String TOS_UPDATED = "com.lge.lgaccount.action.TOS_UPDATED";
        public static final String UPDATE_TOKEN = "com.lge.lgaccount.action.UPDATE_TOKEN";
        public static final String TOKEN_UPDATED = "com.lge.lgaccount.action.TOKEN_UPDATED";
        public static final String USER_CONFIRMED = "com.lge.lgaccount.action.USER_CONFIRMED";
        public static final String SHOW_TOS = "com.lge.lgaccount.action.SHOW_TOS";
        public static final String ACCOUNT_ADDED = "com.lge.lgaccount.action.ACCOUNT_ADDED";
        public static final String ACCOUNT_REMOVED = "com.lge.lgaccount.action.ACCOUNT_REMOVED";
        public static final String IBINDER = "com.lge.lgaccount.action.IBINDER";
        public static final String CONFIRM_USER = "com.lge.lgaccount.action.CONFIRM_USER";
        public static final String ADD_ACCOUNT = "com.lge.lgaccount.action.ADD_ACCOUNT";
        public static final String REMOVE_ACCOUNT = "com.lge.lgaccount.action.REMOVE_ACCOUNT";
        public static final String SHOW_STARTUPWIZARD = "com.lge.lgaccount.action.SHOW_STARTUP";
        public static final String USERINFO_CHANGED = "com.lge.lgaccount.action.USERINFO_CHANGED";
        public static final String SHOW_ACCOUNT_INFO = "com.lge.lgaccount.action.SHOW_ACCOUNT_INFO";

        public static final String STARTUPWIZARD_NEXT = "com.lge.setupwizard_flowcontroller.Next";
        public static final String STARTUPWIZARD_BACK = "com.lge.setupwizard_flowcontroller.Back";
    }
    
    public static class Extra {
        public static final String APP_ID = "com.lge.lgaccount.extra.app_id";
        public static final String APP_IDS = "com.lge.lgaccount.extra.app_ids";
        public static final String ACCESS_POINT = "com.lge.lgaccount.extra.access_point";
        public static final String RESULT = "com.lge.lgaccount.extra.result";
        public static final String DESCRIPTION = "com.lge.lgaccount.extra.description";
        public static final String COUNTRY_CODE = "com.lge.lgaccount.extra.COUNTRY_CODE";
        public static final String SERVICE_CODE = "com.lge.lgaccount.extra.SERVICE_CODE";
        public static final String USER_ID = "com.lge.lgaccount.extra.USER_ID";

        public static final String STARTUPWIZARD_FLOW = "com.android.LGSetupWizard.extra.flowcontroller";
        public static final String STARTUPWIZARD_NEXT = "Next";
        public static final String STARTUPWIZARD_BACK = "Back";
    }
    
    public static class Meta {
        public static final String APP_ID = "com.lge.lgaccount.meta.app_id";
        public static final String DISPLAY_ICON = "com.lge.lgaccount.meta.display_icon";
        public static final String DISPLAY_NAME = "com.lge.lgaccount.meta.display_name";
        public static final String DISPLAY_ORDER = "com.lge.lgaccount.meta.display_order";
        public static final String SERVICE_CODE = "com.lge.lgaccount.meta.service_code";
    }
    
    /**
     * Holds the string map stored in one blob cell of a provider table; it never holds a null map
     * after construction.
     */
    private static class Dataset {
        private Map<String, String> dataset = null;
        
        /**
         * Any exception inside the try, including the NullPointerException for null arguments, is
         * swallowed and leaves an empty map.
         */
        public Dataset(Context context, String table, String column) {
            Cursor cursor = null;
            Object data = null;
            ObjectInputStream ois = null;
            
            try {
                if ((context == null) || (table == null) || (column == null))
                    throw new NullPointerException("Invalid parameter");
                
                Uri uri = Uri.parse(CONTENT_URI + "/" + table);
                // Only the requested column is projected, and only the first row's first cell is
                // read.
                cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
                
                // A null cursor or an empty table jumps to the catch, giving an empty map.
                if ((cursor == null) || (!cursor.moveToFirst()))
                    throw new Exception("No entries in " + table);
                
                // resolveClass only admits HashMap, LinkedHashMap and String; any other class in
                // the stream throws InvalidClassException, which the outer catch turns into an
                // empty map.
                ois = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();

                        if (!"java.util.HashMap".equals(name)
                                && !"java.util.LinkedHashMap".equals(name)
                                && !"java.lang.String".equals(name))
                            throw new InvalidClassException(name, "Unexpected class in dataset");

                        return super.resolveClass(desc);
                    }
                };
                data = ois.readObject();
            } catch (Exception e) {
            } finally {
                // Both the cursor and the stream are closed whether or not reading succeeded, and
                // errors while closing are ignored.
                try {
                    if (cursor != null)
                        cursor.close();
                    
                    if (ois != null)
                        ois.close();
                } catch (Exception e) {
                }
            }
            
            // A LinkedHashMap in the blob passes this cast because it extends HashMap.
            if (data != null)
                dataset = (HashMap<String, String>)data;
            else
                dataset = new HashMap<String, String>();
        }

        public boolean getBoolean(String key, boolean def) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a stored
            // "yes" or null value reads as false.
            return (dataset.containsKey(key)) ?  Boolean.parseBoolean(dataset.get(key)) : def;
        }

        public Map<String, String> getData() {
            return dataset;
        }

        public long getLong(String key, long def) {
            // Long.parseLong throws NumberFormatException for a stored value that is not a decimal
            // long, including null; only an absent key returns def.
            return (dataset.containsKey(key)) ?  Long.parseLong(dataset.get(key)) : def;
        }

        public String getString(String key) {
            // Returns null both for an absent key and for a key stored with a null value.
            return (dataset.containsKey(key)) ? dataset.get(key) : null;
        }
    }

    /**
     * Stages run in order: authorization through the provider call or the AUTHAPPS table, then
     * sign-in through the SIGNIN table. Any exception in the first stage, for example from the
     * resolver call or a null context, gives NOT_ENABLED. For example, a Bundle whose "result" is
     * false gives NOT_AUTHORIZED, and so does a null Bundle with appId missing from AUTHAPPS.
     */
    public static Status getStatus(Context context, String appId) {
        Bundle result = null;
        
        try {
            result = context.getContentResolver().call(Uri.parse(CONTENT_URI), "FUNC_A", null, null);
            
            if (result == null) {
                // Dataset catches its own read failures, so an unreadable AUTHAPPS table appears
                // empty and yields NOT_AUTHORIZED rather than NOT_ENABLED.
                Dataset dsAuthApps = new Dataset(context, "AUTHAPPS", "DATASET");
                
                if (!dsAuthApps.getData().containsKey(appId))
                    return Status.NOT_AUTHORIZED;
            } else if (!result.getBoolean("result")) {
                return Status.NOT_AUTHORIZED;
            }
        } catch (Exception e) {
            return Status.NOT_ENABLED;
        }

        // An unreadable SIGNIN table also appears empty, giving NOT_SIGNED_IN.
        Dataset dsSignedIn = new Dataset(context, "SIGNIN", "DATASET");

        if (!dsSignedIn.getData().containsKey(appId))
            return Status.NOT_SIGNED_IN;
        
        return Status.SIGNED_IN;
    }
    
    public static User getUser(Context context, String appId) throws LGAccountException {
        // When the first check fails, getStatus runs again to build the exception, so the reported
        // status reflects the provider at that second query.
        if (getStatus(context, appId) != Status.SIGNED_IN)
            throw new LGAccountException(getStatus(context, appId));
        
        // Read only after the sign-in check passes.
        Dataset dsAccount = new Dataset(context, "ACCOUNT", "DATASET");
        User user = new User();
        
        user.userId = dsAccount.getString("USERID");
        user.displayName = dsAccount.getString("DISPLAYNAME");
        user.userNo = dsAccount.getString("USERNO");
        user.userType = dsAccount.getString("USERTYPE");
        user.userName = dsAccount.getString("USERNAME");
        user.firstName = dsAccount.getString("FIRSTNAME");
        user.lastName = dsAccount.getString("LASTNAME");
        user.countryCode = dsAccount.getString("COUNTRYCODE");
        user.countryName = dsAccount.getString("COUNTRYNAME");
        user.age = dsAccount.getString("AGE");
        user.gender = dsAccount.getString("GENDER");
        user.dateOfBirth = dsAccount.getString("DATEOFBIRTH");
        user.address = dsAccount.getString("ADDRESS");
        user.street = dsAccount.getString("STREET");
        user.city = dsAccount.getString("CITY");
        user.state = dsAccount.getString("STATE");
        user.zip = dsAccount.getString("ZIP");
        user.secondaryEmail = dsAccount.getString("SECONDARYEMAIL");
        user.mobileNumber = dsAccount.getString("MOBILENUMBER");
        
        return user;
    }
    
    public static Token getToken(Context context, String appId, String packageName) throws LGAccountException {
        // As in getUser, the exception carries the result of a second getStatus query.
        if (getStatus(context, appId) != Status.SIGNED_IN)
            throw new LGAccountException(getStatus(context, appId));
        
        Dataset dsToken = new Dataset(context, "TOKEN", "DATASET");
        Token token = new Token();

        token.token = dsToken.getString("TOKEN");
        token.tokenSecret = dsToken.getString("TOKENSECRET");
        token.apiEndpoint = dsToken.getString("APIENDPOINT");
        token.dateOfAdded = dsToken.getLong("DATEOFADDED", 0);
        
        return token;
    }
    
    /**
     * Empty or null appId or privateKey, or a failure to build the request, returns FAIL before
     * the provider is contacted.
     */
    public static RegisteredStatus registerApplication(Context context, String appId, String privateKey) {
        if ((appId == null) || (appId.isEmpty()))
            return RegisteredStatus.FAIL;
        
        if ((privateKey == null) || (privateKey.isEmpty()))
            return RegisteredStatus.FAIL;
        
        // The package name comes from the context, so the request always describes the calling
        // app.
        Bundle extra = createRegisterInfo(appId, context.getPackageName(), privateKey);
        
        if (extra == null)
            return RegisteredStatus.FAIL;
        
        try {
            Bundle result = context.getContentResolver().call(Uri.parse(CONTENT_URI), "FUNC_B", null, extra);
            
            // A null Bundle from the provider call is read as lack of support, not as a refusal.
            if (result == null)
                return RegisteredStatus.NOT_SUPPORT;
            else
                return (result.getBoolean("result")) ? RegisteredStatus.SUCCESS : RegisteredStatus.FAIL;
        } catch (Exception e) {
            // Exceptions from the call, such as an unknown provider authority, are logged and fall
            // through to FAIL.
            Log.e(TAG, e.getMessage());
        }
        
        return RegisteredStatus.FAIL;
    }
    
    /**
     * Builds "appId;currentTimeMillis;packageName", for example "a1;1000;p.q" for appId "a1" at
     * time 1000 in package "p.q", then encrypts it with the private key. The key string must be
     * Base64 of a PKCS#8-encoded RSA key. Returns null on any failure.
     */
    private static Bundle createRegisterInfo(String appId, String packageName, String priKey) {
        String str = appId + ";" + System.currentTimeMillis() + ";" + packageName;
        Bundle bundle = null;
        
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey key = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priKey, Base64.DEFAULT)));
            
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // trim drops outer whitespace and getBytes uses the platform default charset; the
            // whole string must fit in one RSA block, or doFinal throws and null is returned.
            byte[] encrypted = cipher.doFinal(str.trim().getBytes());
            // Base64.DEFAULT output can contain line breaks, and it is sent without stripping
            // them.
            String encoded = new String(Base64.encode(encrypted, Base64.DEFAULT));
            
            // The Bundle is only created once encryption has succeeded, so any earlier failure
            // leaves null.
            bundle = new Bundle();
            bundle.putString("A", appId);
            bundle.putString("B", encoded);
        } catch (Exception e) {
            Log.e(LGAccountIF.TAG, e.getMessage());
        }
        
        return bundle;
    }
}
