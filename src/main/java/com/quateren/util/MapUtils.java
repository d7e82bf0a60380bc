package com.quateren.util;

import java.util.Map;

/**
 * Typed reads of a settings map whose values come as Strings (a properties
 * file) or as any object, numbers among them (a Map built in code).
 */
public class MapUtils {

	/**
	 * @return the value of the key as a String, or defaultValue when the map
	 *         or the value is null
	 */
	public static String getString(Map map, Object key, String defaultValue) {
		Object value = (map == null) ? null : map.get(key);
		return (value == null) ? defaultValue : value.toString().trim();
	}

	/**
	 * @return the value of the key as an int, or defaultValue when the map or
	 *         the value is null
	 * @throws NumberFormatException when the value is not a number
	 */
	public static int getInt(Map map, Object key, int defaultValue) {
		Object value = (map == null) ? null : map.get(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}

	// prevent instantiation
	private MapUtils() {
	}
}
