package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.oschina.j2cache.lettuce.LettuceCacheProvider;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Profile "lettuce": j2cache-lettuce.properties is taken before j2cache.properties.
 */
class LettuceProfileTest {

	@Test
	void profileFileIsTakenAndValueLandsInRedis() {
		Contexts.start("spring.profiles.active", "lettuce", "spring.redis.port", "6380");
		String key = "k" + System.nanoTime();
		J2CacheUtil.getChannel().set("default", key, "v");

		assertInstanceOf(LettuceCacheProvider.class, J2CacheUtil.getChannel().getL2Provider());
		try (Jedis jedis = new Jedis("127.0.0.1", 6380)) {
			assertTrue(jedis.hexists("default", key));
		}
		J2CacheUtil.close();
	}
}
