/*
 * Null-tolerant list helpers: size reports -1 for a null list, so empty treats null like a list
 * with no elements, and get returns null for any index outside 0 to size-1.
 */
package com.lge.lib.util;

import com.lge.lib.logging.Logger;

import java.util.List;

public class ListUtil {


	public static void debug(List<?> list) {
		if (list != null) {
			for (Object obj : list) {
				Logger.debug(obj.toString());
			}
		}
	}


	public static boolean empty(List<?> list) {
		return size(list) < 1;
	}


	public static Object get(List<?> list, int index) {
		if (list != null && index > -1 && index < list.size())
			return list.get(index);
		return null;
	}


	public static int size(List<?> list) {
		return list != null ? list.size() : -1;
	}


}
