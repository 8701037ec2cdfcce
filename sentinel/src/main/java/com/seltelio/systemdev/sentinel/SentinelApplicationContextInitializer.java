/*
 * Runs before the Spring context is refreshed: it copies the sentinel.enabled setting (default
 * false) into the spring.cloud.sentinel.enabled property, then calls SentinelUtils.load().
 */
package com.seltelio.systemdev.sentinel;

import common.config.tools.config.ConfigTools3;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SentinelApplicationContextInitializer implements ApplicationContextInitializer {
	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		//设置是否启用sentinel，则需要在此预先设置属性
		boolean enabled = ConfigTools3.getBoolean("sentinel.enabled", false);

		// A JVM system property is visible to Spring's property resolution during the later
		// refresh; its value is always "true" or "false".
		System.setProperty("spring.cloud.sentinel.enabled", String.valueOf(enabled));

		//加载规则
		SentinelUtils.load();
	}
}
