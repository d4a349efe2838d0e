/*
 * Parses a JSON object and keeps its top-level names and values in a map, then serves them through
 * typed getters that fall back to a default when a name is absent. Nested objects and arrays stay
 * as JSONObject and JSONArray values, so callers go one level deeper with getJSONObject or
 * getJSONArray. Each parse call adds to the same map, so repeated calls merge, and later values
 * replace earlier ones under the same name.
 */
package com.lge.lib.util;

import com.lge.lib.logging.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonEx {


	private Map<String, Object> avps = null;


	public JsonEx() {
		avps = new HashMap<String, Object>();
	}


	/**
	 * The parse result is dropped here; an unparsable string leaves the map empty, which contains
	 * then reports as false for every name.
	 */
	public JsonEx(String json) {
		avps = new HashMap<String, Object>();
		parse(json);
	}


	public boolean contains(String name) {
		return avps.containsKey(name);
	}


	public boolean getBoolean(String name, boolean defValue) {
		Object value = avps.get(name);
		return value != null ? ((Boolean)value).booleanValue() : defValue;
	}


	public int getInteger(String name, int defValue) {
		Object value = avps.get(name);
		return value != null ? ((Integer)value).intValue() : defValue;
	}


	public JSONArray getJSONArray(String name) {
		return (JSONArray)avps.get(name);
	}


	public JSONObject getJSONObject(String name) {
		return (JSONObject)avps.get(name);
	}


	public long getLong(String name, long defValue) {
		Object value = avps.get(name);
		// small numbers are parsed as Integer, so accept any Number
		return value != null ? ((Number)value).longValue() : defValue;
	}


	public String getString(String name) {
		Object value = avps.get(name);
		return value != null ? (String)value : null;
	}


	public boolean parse(InputStream is) {
		return parse(FileUtil.read(is));
	}


	public boolean parse(String json) {
		boolean rval = false;

		try {
			JSONObject jo = new JSONObject(json);
			Iterator<String> keys = jo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = jo.get(key);
				avps.put(key, value);
			}
			rval = true;
		} catch (Exception e) {
			Logger.logException(e);
		}

		return rval;
	}


}
