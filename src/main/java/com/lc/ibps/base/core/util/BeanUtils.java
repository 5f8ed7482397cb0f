package com.lc.ibps.base.core.util;

import java.util.Collection;

public class BeanUtils {

	/**
	 * True for a value that is not null and not an empty collection.
	 */
	public static boolean isNotEmpty(Object o) {
		if (o instanceof Collection) {
			return !((Collection<?>) o).isEmpty();
		}
		return o != null;
	}
}
