/*
 * Null-safe blank checks, with whitespace-only counting as blank, and list joining.
 */
package com.lc.ibps.base.core.util.string;

import java.util.List;

public class StringUtil {

	public static boolean isBlank(String str) {
		// Null is checked first, so trim is not reached for it.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static String join(List<String> list, String separator) {
		return String.join(separator, list);
	}
}
