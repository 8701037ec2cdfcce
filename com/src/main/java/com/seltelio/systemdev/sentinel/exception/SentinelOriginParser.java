/*
 * Gives Sentinel's web MVC adapter an origin for each request, which origin-specific rules match
 * against. With the flag off, every request gets an empty origin. Otherwise the configured header
 * is read, with a configured fallback.
 */
package com.seltelio.systemdev.sentinel.exception;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.RequestOriginParser;

import common.config.tools.config.ConfigTools3;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SentinelOriginParser implements RequestOriginParser {

    @Override
    public String parseOrigin(HttpServletRequest request) {
        boolean enabled = ConfigTools3.getBoolean("vod.sentinel.enabled", false);
        if (!enabled) {
            return "";
        }
        String originHeader = ConfigTools3.getString("vod.sentinel.origin.header.name", "origin");
        String originDefault = ConfigTools3.getString("vod.sentinel.origin.header.defaultValue", "default");
        String origin = request.getHeader(originHeader);
        // isEmpty treats an absent header (null) and an empty value alike. A header made only of
        // spaces is returned as the origin.
        if (StringUtils.isEmpty(origin)) {
            return originDefault;
        }
        return origin;
    }
}
