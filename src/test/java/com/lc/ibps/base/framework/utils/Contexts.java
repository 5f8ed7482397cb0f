package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.framework.config.FrameworkConfigure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import redis.clients.jedis.Jedis;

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

	/**
	 * Sets a new key in region "default" through getChannel() and asserts that the Redis at port
	 * holds it. Returns the key.
	 */
	static String assertStoredIn(int port) {
		String key = "k" + System.nanoTime();
		J2CacheUtil.getChannel().set("default", key, "v");
		try (Jedis jedis = new Jedis("127.0.0.1", port)) {
			assertTrue(jedis.hexists("default", key));
		}
		return key;
	}
}
