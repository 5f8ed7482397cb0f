package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.Stream;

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

	@Test
	void unsupportedProviderFailsTheStart() {
		assertEquals("J2Cache level 2 provider class 'memcached' is not support!!!",
				failedStart("spring.profiles.active", "memcached"));
	}

	@Test
	void lettuceSentinelsWithoutMasterFailTheStart() {
		assertEquals("Cannot empty of 'spring.redis.sentinel.master' !!!",
				failedStart("spring.profiles.active", "lettuce", "spring.redis.sentinel.nodes", "127.0.0.1:26380"));
	}

	/**
	 * A failing profile file falls through to j2cache.properties; an invalid Jedis pool setting
	 * makes that one fail too, so the start fails with a CacheException caused by the profile
	 * file's error, whose message is returned.
	 */
	private static String failedStart(String... settings) {
		String[] all = Stream.concat(Stream.of(settings), Stream.of("spring.redis.jedis.pool.max-active", "x"))
				.toArray(String[]::new);
		BeansException e = assertThrows(BeansException.class, () -> Contexts.start(all));
		assertInstanceOf(CacheException.class, e.getCause());
		return e.getRootCause().getMessage();
	}
}
