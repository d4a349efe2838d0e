package com.lge.lib.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.lge.lib.log.Logger;

/**
 * JsonObjectWrapper is a wrapper around org.json.JSONObject.
 */
public final class JsonObjectWrapper implements Iterable<String> {
    private JSONObject json = null;

    /**
     * Constructs a new wrapper object.
     */
    public JsonObjectWrapper() {
        this.json = new JSONObject();
    }

    /**
     * Constructs a new wrapper object.
     * 
     * @param json
     *            String of JsonObject
     * 
     * @throws JSONException
     *             Exception of JSON Exception
     */
    public JsonObjectWrapper(String json) throws JSONException {
        // A null string gives an empty object rather than throwing. Malformed text still throws
        // JSONException.
        if (json == null) {
            Logger.warn("json String is null.");
        }
        this.json = json == null ? new JSONObject() : new JSONObject(json);
    }

    /**
     * Copies through the string form, so this wrapper never shares state with the given object. A
     * null object becomes an empty one.
     */
    JsonObjectWrapper(JSONObject json) throws JSONException {
        if (json == null) {
            Logger.warn("org.json.JSONObject is null.");
        }

        this.json = json == null ? new JSONObject() : new JSONObject(json.toString());
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is an int
     * 
     * @param name
     *            Name of int data
     * @param fallback
     *            Default value
     * @return Returns the value mapped by {@code name} or {@code fallback} if
     *         no value exists mapped by {@code name}
     */
    public int optInt(String name, int fallback) {
        // A null name is only logged, and the caller's fallback is returned unchanged.
        if (name == null) {
            Logger.warn("Invalid name");
        } else {
            fallback = this.json.optInt(name, fallback);
        }
        return fallback;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is JsonObject
     * 
     * @param name
     *            Name of JsonObject data
     * 
     * @return Returns a wrapper of the value mapped by {@code name} or null if
     *         the value is missing or null
     */
    public JsonObjectWrapper getJsonObject(String name) {
        JsonObjectWrapper ret = null;
        try {
            // A missing key or a JSON null gives null. A present value that is not an object
            // reaches the constructor as null and yields an empty wrapper, not null.
            if (!this.json.isNull(name)) {
                ret = new JsonObjectWrapper(this.json.optJSONObject(name));
            }
        } catch (JSONException exception) {
            Logger.logThrowable(exception);
        }
        return ret;
    }

    /**
     * Returns the value mapped by {@code name} if it exists as a String
     * 
     * @param name
     *            Name of String data
     * @param fallback
     *            Default value
     * 
     * @return Returns the value mapped by {@code name} or {@code fallback} if
     *         no value exists mapped by {@code name}
     */
    public String optString(String name, String fallback) {
        // A null name is only logged, and the fallback is returned as given.
        if (name == null) {
            Logger.warn("Invalid name");
        } else {
            fallback = this.json.optString(name, fallback);
        }
        return fallback;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is boolean
     * 
     * @param name
     *            Name of boolean data
     * @param fallback
     *            Default value
     * 
     * @return Returns the value mapped by {@code name} or {@code fallback} if
     *         no value exists mapped by {@code name}
     */
    public boolean optBoolean(String name, boolean fallback) {
        if (name == null) {
            Logger.warn("Invalid name");
        } else {
            fallback = this.json.optBoolean(name, fallback);
        }

        return fallback;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is JsonArray
     * 
     * @param name
     *            Name of JsonArray data
     * 
     * @return Returns a wrapper of the value mapped by {@code name} or null if
     *         the value is missing or null
     */
    public JsonArrayWrapper getJsonArray(String name) {
        JsonArrayWrapper ret = null;
        try {
            // Same rules as getJsonObject: missing or null gives null, and a non-array value gives
            // an empty wrapper.
            if (!this.json.isNull(name)) {
                ret = new JsonArrayWrapper(this.json.optJSONArray(name));
            }
        } catch (JSONException exception) {
            Logger.logThrowable(exception);
        }
        return ret;
    }

    /**
     * Returns an iterator over the keys of the Json object.
     */
    @Override
    public Iterator<String> iterator() {
        // Iterates the keys of this wrapper's private copy, so the source JSON is never affected.
        return this.json.keys();
    }

    /**
     * String expression for all values of Json object.
     * 
     * @return String of Json object.
     */
    @Override
    public String toString() {
        return this.json.toString();
    }
}
