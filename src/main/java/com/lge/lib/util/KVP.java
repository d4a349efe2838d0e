/*
 * Holds one key and value pair with an optional free-text description, usable wherever a Map.Entry
 * is expected, and builds String pairs by splitting text on a delimiter.
 */
package com.lge.lib.util;

import java.util.List;
import java.util.Map;

public class KVP<K, V> implements Map.Entry<K, V> {


	private K key = null;
	private V value = null;
	private String description = null;


	public KVP(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public KVP(K key, V value, String description) {
		this.key = key;
		this.value = value;
		this.description = description;
	}

	/**
	 * Takes the first split piece as key and the second as value, ignoring any further pieces;
	 * returns null when splitting yields nothing, and a pair with a null value when there is only
	 * one piece.
	 */
	public static KVP<String, String> parseString(String str, String delimiter) {
		KVP<String, String> kvp = null;

		List<String> list = StringUtil.split(str, delimiter);
		String key = list.size() > 0 ? list.get(0) : null;
		String value = list.size() > 1 ? list.get(1) : null;
		if (key != null)
			kvp = new KVP<String, String>(key, value);

		return kvp;
	}


	public String getDescription() {
		return description;
	}


	@Override
	public K getKey() {
		return key;
	}


	@Override
	public V getValue() {
		return value;
	}


	public String setDescription(String description) {
		return this.description = description;
	}


	@Override
	public V setValue(V object) {
		V old = value;
		value = object;
		return old;
	}

}
