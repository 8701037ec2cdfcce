/*
 * Runs before the context is refreshed and turns config values into system properties, so
 * Sentinel's Spring settings are in place before any bean reads them. It writes the enabled
 * switch, then hands off to SentinelUtils.load(), which writes the remaining keys.
 */
package com.seltelio.systemdev.sentinel;

import common.config.tools.config.ConfigTools3;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * 对 sentinel 相关配置进行加载 <br/>
 */
@Configuration
public class SentinelApplicationContextInitializer implements ApplicationContextInitializer {
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // 是否启用 sentinel
        boolean enabled = ConfigTools3.getBoolean("vod.sentinel.enabled", false);
        // The flag is stored as "true" or "false", falling back to false when the key is absent;
        // load() later writes the same key again from the same source.
        System.setProperty("spring.cloud.sentinel.enabled", String.valueOf(enabled));

        // 加载 sentinel 配置
        SentinelUtils.load();
    }
}
