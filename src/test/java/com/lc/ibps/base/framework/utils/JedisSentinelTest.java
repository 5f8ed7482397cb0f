package com.lc.ibps.base.framework.utils;

import org.junit.jupiter.api.Test;

/**
 * Mixed mode, Jedis, with sentinels watching the master on 6380.
 */
class JedisSentinelTest {

	@Test
	void valueLandsInTheMaster() {
		Contexts.start("spring.redis.sentinel.nodes", "127.0.0.1:26380", "spring.redis.sentinel.master", "mymaster");
		Contexts.assertStoredIn(6380);
	}
}
