package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * j2cache.init.mode=properties: the file's hosts (6380) are used, not spring.redis.port.
 */
class PropertiesModeTest {

	@Test
	void fileIsUsedUnchanged() {
		Contexts.start("j2cache.init.mode", "properties", "spring.profiles.active", "lettuce",
				"spring.redis.port", "1");
		String key = "k" + System.nanoTime();
		J2CacheUtil.getChannel().set("default", key, "v");

		try (Jedis jedis = new Jedis("127.0.0.1", 6380)) {
			assertTrue(jedis.hexists("default", key));
		}
		J2CacheUtil.close();
	}
}
