/*
 * Stand-in for the outside library com.iinmobi.adsdk: string checks.
 */
package com.iinmobi.adsdk.utils;

public class StringUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean areNotEmpty(String... values) {
		for (String value : values) {
			if (isEmpty(value)) {
				return false;
			}
		}
		return true;
	}
}
