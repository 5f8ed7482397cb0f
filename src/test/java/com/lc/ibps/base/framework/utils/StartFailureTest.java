package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.oschina.j2cache.CacheException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts that build no cache. None of them builds one, so they share a JVM.
 */
class StartFailureTest {

	@Test
	void disabledCacheHasNoChannelAndCloseDoesNothing() {
		AnnotationConfigApplicationContext context = Contexts.start("cache.enabled", "false");
		assertThrows(CacheException.class, J2CacheUtil::getChannel);
		J2CacheUtil.close();
		context.close();
	}

	/**
	 * A failing profile file falls through to j2cache.properties; the invalid Jedis pool setting
	 * makes that one fail too, so the start fails with the profile file's error as the cause.
	 */
	@Test
	void unsupportedProviderFailsTheStart() {
		BeansException e = assertThrows(BeansException.class, () -> Contexts.start(
				"spring.profiles.active", "memcached", "spring.redis.jedis.pool.max-active", "x"));
		assertInstanceOf(CacheException.class, e.getCause());
		assertEquals("J2Cache level 2 provider class 'memcached' is not support!!!", e.getRootCause().getMessage());
	}
}
