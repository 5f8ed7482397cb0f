package com.lc.ibps.base.framework.utils;

import org.junit.jupiter.api.Test;

/**
 * Mixed mode, Jedis, cluster nodes from a list setting.
 */
class JedisClusterTest {

	@Test
	void valueLandsInTheClusterNode() {
		Contexts.start("spring.redis.cluster.nodes[0]", "127.0.0.1:7380");
		Contexts.assertStoredIn(7380);
	}
}
