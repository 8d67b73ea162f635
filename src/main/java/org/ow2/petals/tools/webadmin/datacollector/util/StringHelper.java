/*
 * Null-safe tests for whether a string has at least one character; an empty string counts as null
 * does.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

public final class StringHelper {

	private StringHelper() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotNullAndNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}
}
