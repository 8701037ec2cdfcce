/*
 * Defines the RestTemplate bean the alarm service posts with. It is backed by an OkHttp factory,
 * so connect and read timeouts bound how long each alarm call can wait.
 */
package com.seltelio.systemdev.sentinel.alarm;

import common.config.tools.config.ConfigTools3;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class LarkRestTemplate {
    @Bean
    public RestTemplate sentinalRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(buildFactory());
        return restTemplate;
    }

    private ClientHttpRequestFactory buildFactory() {
        OkHttp3ClientHttpRequestFactory factory = new OkHttp3ClientHttpRequestFactory();
        // Both timeouts are in milliseconds and default to 1500. They are read only when the bean
        // is built, so later config changes do not reach this template.
        factory.setConnectTimeout(ConfigTools3.getInt("sentinel.http.connectTimeout", 1500));
        factory.setReadTimeout(ConfigTools3.getInt("sentinel.http.readTimeout", 1500));
        return factory;
    }
}
