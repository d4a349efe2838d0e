/*
 * Logs the contents of intents, cursors and maps at debug level through Logger. The intent,
 * cursor-summary and map helpers warn instead of failing when given null.
 */
package com.lge.lib.util;

import android.content.Intent;
import android.database.Cursor;

import com.lge.lib.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DebugUtil {
	public static void debug(Intent intent) {
		if (intent != null) {
			Logger.debug(StringUtil.toString(intent));
		}
		else {
			Logger.warn("Empty intent");
		}
	}
	
	public static void debug(Cursor cursor) {
		if (cursor != null) {
			Logger.debug("# of rows: " + cursor.getCount());
			Logger.debug("# of columns: " + cursor.getColumnCount());
		}
		else {
			Logger.warn("Invalid cursor");
		}
	}
	
	/**
	 * A null columnNames prints every cursor column; otherwise only the named ones, in the
	 * cursor's own column order, not the array's.
	 */
	public static void debug(Cursor cursor, String[] columnNames) {
		StringBuffer buff = new StringBuffer();
		List<String> columns = new ArrayList<String>();
		
		if (columnNames != null) {
			for (String column : columnNames) {
				columns.add(column);
			}
		}
		else {
			for (int index = 0; index < cursor.getColumnCount(); ++index) {
				columns.add(cursor.getColumnName(index));
			}
		}
		
		for (String column : columns) {
			buff.append(column + " | ");
		}
		
		buff.append("\n");
		Logger.debug(buff.toString());
		buff.setLength(0);
		
		// Moves the cursor to the end, so callers must reposition it afterwards; an empty cursor
		// prints just the header.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			for (int index = 0; index < cursor.getColumnCount(); ++index) {
				if (columns.contains(cursor.getColumnName(index))) {
					buff.append(cursor.getString(index) + " | ");
				}
			}
			
			buff.append("\n");
			Logger.debug(buff.toString());
			buff.setLength(0);
		}
		
	}
	
	public static void debug(Map map) {
		if (map != null) {
			Iterator iterator = map.keySet().iterator();
			
			while (iterator.hasNext()) {
				Object key = iterator.next();
				Object value = map.get(key);
				Logger.debug(key.toString() + "=" + value);
			}
		}
		else {
			Logger.warn("Empty map");
		}
	}
}
