/*
 * Starts with the lettuce profile and port 6380, then checks that the level-2 provider is
 * Lettuce's and that a set value reaches Redis on 6380.
 */
package com.lc.ibps.base.framework.utils;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.oschina.j2cache.lettuce.LettuceCacheProvider;

import org.junit.jupiter.api.Test;

/**
 * Profile "lettuce": j2cache-lettuce.properties is taken before j2cache.properties.
 */
class LettuceProfileTest {

	@Test
	void profileFileIsTakenAndValueLandsInRedis() {
		Contexts.start("spring.profiles.active", "lettuce", "spring.redis.port", "6380");
		assertInstanceOf(LettuceCacheProvider.class, J2CacheUtil.getChannel().getL2Provider());
		Contexts.assertStoredIn(6380);
	}
}
