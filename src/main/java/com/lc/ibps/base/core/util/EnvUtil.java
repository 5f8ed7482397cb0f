package com.lc.ibps.base.core.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Reads settings from the Spring environment.
 */
public class EnvUtil {

	public static String getProperty(Environment env, String key, String defaultValue) {
		return env.getProperty(key, defaultValue);
	}

	public static <T> T getProperty(Environment env, String key, Class<T> type, T defaultValue) {
		return env.getProperty(key, type, defaultValue);
	}

	/**
	 * The items of a list setting, held by the environment under key[0], key[1], ...; empty when
	 * there are none.
	 */
	public static <T> List<T> getProperties(Environment env, String key, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (int i = 0; env.containsProperty(key + "[" + i + "]"); i++) {
			list.add(env.getProperty(key + "[" + i + "]", type));
		}
		return list;
	}
}
