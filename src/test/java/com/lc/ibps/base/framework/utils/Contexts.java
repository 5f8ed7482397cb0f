package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.framework.config.FrameworkConfigure;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Starts FrameworkConfigure in a Spring context, as the host application does, with the given
 * settings ("key", "value", ...) in front of the environment.
 */
class Contexts {

	static AnnotationConfigApplicationContext start(String... settings) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
		context.register(FrameworkConfigure.class);
		context.refresh();
		return context;
	}
}
