package com.lge.lib.json;

import org.json.JSONArray;
import org.json.JSONException;

import com.lge.lib.log.Logger;

/**
 * JsonArrayWrapper is a wrapper around org.json.JSONArray.
 */
public class JsonArrayWrapper {
    private JSONArray array;

    /**
     * Constructs a new wrapper object
     * */
    public JsonArrayWrapper() {
        this.array = new JSONArray();
    }

    /**
     * The wrapper holds its own copy, parsed from the string form of the array. A null array
     * becomes an empty one.
     */
    JsonArrayWrapper(JSONArray array) throws JSONException {
        if (array == null) {
            Logger.warn("org.json.JSONArray is null.");
        }
        this.array = array == null ? new JSONArray() : new JSONArray(array.toString());
    }

    /**
     * Returns the number of values in this array.
     * 
     * @return the length of JSON array.
     */
    public int length() {
        return this.array.length();
    }

    /**
     * Returns the value mapped by {@code index}
     * 
     * @param index
     *            The index of JsonObject.
     * @return The object of JsonObjectWrapper, or null if the value is null.
     */
    public JsonObjectWrapper getObject(int index) {
        JsonObjectWrapper ret = null;
        try {
            // A missing or JSON-null index gives null. An element that is not an object reaches
            // the constructor as null and yields an empty wrapper.
            if (!this.array.isNull(index)) {
                ret = new JsonObjectWrapper(this.array.optJSONObject(index));
            }
        } catch (JSONException exception) {
            Logger.logThrowable(exception);
        }
        return ret;
    }

    /**
     * returns String expression for all values of the array.
     * 
     * @return A string.
     */
    @Override
    public String toString() {
        return this.array.toString();
    }
}
