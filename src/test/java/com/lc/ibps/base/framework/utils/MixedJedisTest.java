package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Mixed mode over j2cache.properties (Redis on 6379), with spring.redis.port pointing at 6380.
 */
class MixedJedisTest {

	@Test
	void cachesInRedisFromSpringSettingsAndFlushes() {
		AnnotationConfigApplicationContext context = Contexts.start("spring.redis.port", "6380");
		String key = "k" + System.nanoTime();
		J2CacheUtil.getChannel().set("default", key, "v1");
		J2CacheUtil.getChannel().set("orders", key, "v2");

		assertEquals("v1", J2CacheUtil.getChannel().get("default", key).getValue());
		try (Jedis jedis = new Jedis("127.0.0.1", 6380)) {
			assertTrue(jedis.hexists("default", key));
		}

		Map<String, Long> sizes = J2CacheUtil.sizeAll();
		assertEquals(1000L, sizes.get("default"));
		assertEquals(Long.valueOf(1000L), J2CacheUtil.size("DEFAULT"));
		assertEquals(Long.valueOf(-1L), J2CacheUtil.size("nothing"));

		J2CacheUtil.flush("default");
		assertNull(J2CacheUtil.getChannel().get("default", key).getValue());
		assertNotNull(J2CacheUtil.getChannel().get("orders", key).getValue());

		J2CacheUtil.flushAll();
		assertNull(J2CacheUtil.getChannel().get("orders", key).getValue());

		context.close();
		assertTrue(J2CacheUtil.sizeAll().isEmpty());
	}
}
