/*
 * Registers J2CacheUtil as a Spring bean, so that Spring hands it the application context and
 * starts cache initialisation.
 */
package com.lc.ibps.base.framework.config;

import com.lc.ibps.base.framework.utils.J2CacheUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 配置
 */
@Configuration
public class FrameworkConfigure {


	@Bean
	public J2CacheUtil j2CacheUtil(){
		return new J2CacheUtil();
	}


}
