package com.lc.ibps.base.framework.utils;

import org.junit.jupiter.api.Test;

/**
 * j2cache.init.mode=properties: the file's hosts (6380) are used, not spring.redis.port.
 */
class PropertiesModeTest {

	@Test
	void fileIsUsedUnchanged() {
		Contexts.start("j2cache.init.mode", "properties", "spring.profiles.active", "lettuce",
				"spring.redis.port", "1");
		Contexts.assertStoredIn(6380);
	}
}
