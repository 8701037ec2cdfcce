/*
 * Supplies the RestTemplate that the Sentinel alarm service posts with, backed by OkHttp3, with
 * its timeouts taken from config.
 */
package com.seltelio.systemdev.sentinel.alarm;

import common.config.tools.config.ConfigTools3;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * sentinel 报警使用的 RestTemplate
 */
@Configuration
public class LarkRestTemplate {

    /**
     * The bean name matches the field name in SentinelAlarmService, which lets autowiring pick
     * this instance if other RestTemplate beans exist.
     */
    @Bean
    public RestTemplate sentinalRestTemplate(){
        RestTemplate restTemplate = new RestTemplate();
        // 使用 okhttp3
        restTemplate.setRequestFactory(buildFactory());
        return restTemplate;
    }

    private ClientHttpRequestFactory buildFactory(){
        OkHttp3ClientHttpRequestFactory factory = new OkHttp3ClientHttpRequestFactory();
        // Both timeouts are in milliseconds and default to 1500; they are read once when the bean
        // is built.
        factory.setConnectTimeout(ConfigTools3.getInt("vod.sentinel.http.connectTimeout",1500 ) );
        factory.setReadTimeout(ConfigTools3.getInt("vod.sentinel.http.readTimeout",1500 ) );
        return factory;
    }
}
