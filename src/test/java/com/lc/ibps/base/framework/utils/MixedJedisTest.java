/*
 * Drives one channel through a full cycle against Redis on 6380: store values in two regions, read
 * back, query sizes, flush one region, then all, and close the context.
 */
package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Mixed mode over j2cache.properties (Redis on 6379), with spring.redis.port pointing at 6380.
 */
class MixedJedisTest {

	@Test
	void cachesInRedisFromSpringSettingsAndFlushes() {
		AnnotationConfigApplicationContext context = Contexts.start("spring.redis.port", "6380");
		String key = Contexts.assertStoredIn(6380);
		J2CacheUtil.getChannel().set("orders", key, "v2");

		assertEquals("v", J2CacheUtil.getChannel().get("default", key).getValue());

		Map<String, Long> sizes = J2CacheUtil.sizeAll();
		assertEquals(1000L, sizes.get("default"));
		// The upper-case name still finds the "default" region, and an unknown region reports -1.
		assertEquals(Long.valueOf(1000L), J2CacheUtil.size("DEFAULT"));
		assertEquals(Long.valueOf(-1L), J2CacheUtil.size("nothing"));

		J2CacheUtil.flush("default");
		assertNull(J2CacheUtil.getChannel().get("default", key).getValue());
		// Flushing "default" leaves the same key in "orders" intact.
		assertNotNull(J2CacheUtil.getChannel().get("orders", key).getValue());

		J2CacheUtil.flushAll();
		assertNull(J2CacheUtil.getChannel().get("orders", key).getValue());

		context.close();
		// After close, sizeAll returns an empty map rather than failing.
		assertTrue(J2CacheUtil.sizeAll().isEmpty());
	}
}
