/*
 * Copies Sentinel settings from the "vod." config namespace into "spring.cloud." system properties
 * for Spring Cloud Alibaba Sentinel to pick up. It runs once from the context initializer, and all
 * its effects are System.setProperty calls, so later steps overwrite earlier ones on the same key.
 * The order is: project name and web-context-unify first, then a generic copy of every listed key
 * that has a vod value, then the enabled flag and log directory are forced. Last, and only when
 * Sentinel is enabled, it writes one Nacos rule datasource for each of five rule types.
 */
package com.seltelio.systemdev.sentinel;

import common.config.tools.config.ConfigTools3;

/**
 * 对 sentinel 相关配置进行加载 <br/>
 */
public class SentinelUtils {

    public static void load() {

        // vod.sentinel.project.name 是在 sentinel dashboard上看到的微服务名称
        String projectName = ConfigTools3.getString("vod.sentinel.project.name", "vod-meta-api");
        // The same projectName is reused below to build each Nacos dataId, so changing it also
        // changes which rule documents are read.
        System.setProperty("project.name", projectName);

        // 设置标志位 true 的话每个调用链路开头的资源一致(相当于所有web请求伪装成一个入口资源)，那么sentinel dashboard中的簇点链路就不显示接口名称，只显示微服务名称。
        String webContextUnify = ConfigTools3.getString("vod.sentinel.web-context-unify", "true");
        // Read as a raw string and passed through unchanged, so any value other than the default
        // goes to Sentinel exactly as configured.
        System.setProperty("spring.cloud.sentinel.web-context-unify", webContextUnify);

        // The whitelist of Sentinel keys the loop below may override; a key left out of this array
        // is never copied from the vod namespace.
        String [] sentinelConfigs = new String[]{
                "spring.cloud.sentinel.enabled",
                "spring.cloud.sentinel.eager",
                "spring.cloud.sentinel.transport.port",
                "spring.cloud.sentinel.transport.dashboard",
                "spring.cloud.sentinel.transport.heartbeat-interval-ms",
                "spring.cloud.sentinel.transport.client-ip",
                "spring.cloud.sentinel.filter.order",
                "spring.cloud.sentinel.filter.url-patterns",
                "spring.cloud.sentinel.filter.enabled",
                "spring.cloud.sentinel.metric.charset",
                "spring.cloud.sentinel.metric.file-single-size",
                "spring.cloud.sentinel.metric.file-total-count",
                "spring.cloud.sentinel.log.dir",
                "spring.cloud.sentinel.log.switch-pid",
                "spring.cloud.sentinel.servlet.block-page",
                "spring.cloud.sentinel.flow.cold-factor",
                "spring.cloud.sentinel.zuul.order.pre",
                "spring.cloud.sentinel.zuul.order.post",
                "spring.cloud.sentinel.zuul.order.error",
                "spring.cloud.sentinel.scg.fallback.mode",
                "spring.cloud.sentinel.scg.fallback.redirect",
                "spring.cloud.sentinel.scg.fallback.response-body",
                "spring.cloud.sentinel.scg.fallback.response-status",
                "spring.cloud.sentinel.scg.fallback.content-type"
        };


        for (int i = 0; i < sentinelConfigs.length; i++) {
            String sentinelConfig = sentinelConfigs[i];
            // Only the prefix is swapped, e.g. "spring.cloud.sentinel.transport.port" looks up
            // "vod.sentinel.transport.port".
            String vodConfigKey = sentinelConfig.replace("spring.cloud.", "vod.");
            // 校验 vod 配置是否存在，不存在则跳过
            String vodConfigValue = ConfigTools3.getString(vodConfigKey, null);
            // A missing vod key leaves the system property untouched, so defaults set elsewhere
            // still apply.
            if (vodConfigValue != null) {
                System.setProperty(sentinelConfig, vodConfigValue);
            }
        }

        // 是否启用 sentinel
        boolean enabled = ConfigTools3.getBoolean("vod.sentinel.enabled", false);
        // Overwrites whatever the loop copied for this key with a normalized boolean string, and
        // this value also decides the Nacos branch below.
        System.setProperty("spring.cloud.sentinel.enabled", String.valueOf(enabled));

        // log 文件设置
        String logPath = ConfigTools3.getString("vod.sentinel.log.dir", "./logs/sentinel");
        // Always set after the loop, so with no vod.sentinel.log.dir the log directory is
        // "./logs/sentinel" rather than left unset.
        System.setProperty("spring.cloud.sentinel.log.dir", logPath);


        // With Sentinel disabled, no datasource properties are written, so no rule persistence is
        // configured.
        if (enabled) {

            // 设置规则持久化到配置中心,各种规则的类型：流控、降级、热点、系统、授权
            String [] sentinelRuleTypes = new String[]{"flow", "degrade", "param-flow", "system", "authority"};

            for (int i = 0; i < sentinelRuleTypes.length; i++) {

                String ruleType = sentinelRuleTypes[i];

                // 这里接入了 nacos 做规则持久化
                String nacosServerAddr = ConfigTools3.getString("vod.sentinel.datasource.rules.nacos.server-addr", "");
                String nacosUsername = ConfigTools3.getString("vod.sentinel.datasource.rules.nacos.username", "");
                String nacosPassword = ConfigTools3.getString("vod.sentinel.datasource.rules.nacos.password", "");
                String nacosNamespace = ConfigTools3.getString("vod.sentinel.datasource.rules.nacos.namespace", "sentinel");
                // For example, project "vod-meta-api" and type "flow" give
                // "vod-meta-api-flow-rules".
                String nacosDataId = projectName + "-" + ruleType + "-rules";
                String nacosGroupId = ConfigTools3.getString("vod.sentinel.datasource.rules.nacos.groupId", "SENTINEL_GROUP");
                String nacosDataType = ConfigTools3.getString("vod.sentinel.datasource.rules.nacos.data-type", "json");

                // Each rule type gets its own datasource name, e.g.
                // "spring.cloud.sentinel.datasource.flow-rules.nacos.".
                String keyPrefix = "spring.cloud.sentinel.datasource."+ ruleType +"-rules.nacos.";
                System.setProperty(keyPrefix + "server-addr", nacosServerAddr);
                System.setProperty(keyPrefix + "username", nacosUsername);
                System.setProperty(keyPrefix + "password", nacosPassword);
                System.setProperty(keyPrefix + "namespace", nacosNamespace);
                System.setProperty(keyPrefix + "dataId", nacosDataId);
                System.setProperty(keyPrefix + "groupId", nacosGroupId);
                System.setProperty(keyPrefix + "data-type", nacosDataType);
                // rule-type tells the datasource how to parse the document, so it must match the
                // type encoded in the dataId above.
                System.setProperty(keyPrefix + "rule-type", ruleType);
            }
        }


    }


}
