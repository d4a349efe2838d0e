/*
 * Wraps one parsed JSON object and reads typed entries from it. A missing key and a JSON null are
 * treated the same way: the getter returns the caller's default, or null for strings and arrays. A
 * value that is present but has the wrong type still throws JSONException instead of falling back.
 */
package com.lge.onyx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnyxMeta {
    private JSONObject mMeta = null;

    /**
     * Parses eagerly, so text that is not a JSON object fails here with JSONException before any
     * getter runs.
     */
    public OnyxMeta(String sMetaData) throws JSONException {
        mMeta = new JSONObject(sMetaData);
    }

    public boolean getBoolean(String key, boolean defaultValue) throws JSONException {
        boolean value = defaultValue;

        if ((mMeta.has(key) && !mMeta.isNull(key))) {
            value = mMeta.getBoolean(key);
        }

        return value;
    }

    public int getInt(String key, int defaultValue) throws JSONException {
        int value = defaultValue;

        if ((mMeta.has(key) && !mMeta.isNull(key))) {
            value = mMeta.getInt(key);
        }

        return value;
    }

    /**
     * The result is a fresh array built from the text, and text that is not a JSON array throws
     * JSONException.
     */
    public JSONArray getJSONArray(String key) throws JSONException {
        JSONArray value = null;

        // The value is read as a string and parsed into a new array
        String inValue = getString(key);
        if (inValue != null) {
            value = new JSONArray(inValue);
        }

        return value;
    }

    public String getString(String key) throws JSONException {
        String value = null;

        if ((mMeta.has(key) && !mMeta.isNull(key))) {
            value = mMeta.getString(key);
        }

        return value;
    }

    /**
     * A missing or null key gives null and an empty array gives a length-0 array. An element that
     * is not a String makes the cast throw ClassCastException, e.g. the 1 in [1,"a"].
     */
    public String[] getStringArray(String key) throws JSONException {
        JSONArray jsonArray = null;

        if ((mMeta.has(key) && !mMeta.isNull(key))) {
            jsonArray = mMeta.getJSONArray(key);
        }

        String[] value = null;

        if (jsonArray != null) {
            value = new String[jsonArray.length()];
        }

        if (value != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                value[i] = (String) jsonArray.get(i);
            }
        }

        return value;
    }

    @Override
    public String toString() {
        return mMeta.toString();
    }

}
