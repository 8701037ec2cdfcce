/*
 * Checks how SentinelApplicationContextInitializer turns vod.* system properties into project.name
 * and spring.cloud.sentinel.* properties, with Sentinel left disabled and with it enabled. System
 * properties are shared across the JVM, so every key with these prefixes is cleared before and
 * after each test.
 */
package com.seltelio.systemdev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SentinelApplicationContextInitializerTest {

    /**
     * The five rule types; the enabled case expects one nacos datasource block for each, named
     * type-rules.
     */
    private static final String[] RULE_TYPES = {"flow", "degrade", "param-flow", "system", "authority"};

    /**
     * Runs on both sides of each test so a leftover vod.sentinel.enabled cannot turn the disabled
     * case into an enabled one.
     */
    @BeforeEach
    @AfterEach
    void clearSettings() {
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("vod.") || k.startsWith("spring.cloud.sentinel.") || k.equals("project.name"))
                .forEach(System::clearProperty);
    }

    @Test
    void copiesVodSettingsAndLeavesRulesOutWhenDisabled() {
        System.setProperty("vod.sentinel.project.name", "demo");
        System.setProperty("vod.sentinel.transport.port", "8720");
        System.setProperty("vod.sentinel.eager", "true");

        // A null context is passed; the assertions read only system properties.
        new SentinelApplicationContextInitializer().initialize(null);

        assertEquals("demo", System.getProperty("project.name"));
        assertEquals("8720", System.getProperty("spring.cloud.sentinel.transport.port"));
        assertEquals("true", System.getProperty("spring.cloud.sentinel.eager"));
        // These three come from the initializer without any vod input: web-context-unify true,
        // enabled false and a log dir of ./logs/sentinel.
        assertEquals("true", System.getProperty("spring.cloud.sentinel.web-context-unify"));
        assertEquals("false", System.getProperty("spring.cloud.sentinel.enabled"));
        assertEquals("./logs/sentinel", System.getProperty("spring.cloud.sentinel.log.dir"));
        // With no dashboard given, the key stays unset.
        assertNull(System.getProperty("spring.cloud.sentinel.transport.dashboard"));
        // While disabled, no rule datasource key is set for any type.
        for (String type : RULE_TYPES) {
            assertNull(System.getProperty("spring.cloud.sentinel.datasource." + type + "-rules.nacos.dataId"));
        }
    }

    @Test
    void registersOneNacosDatasourcePerRuleTypeWhenEnabled() {
        // Enabling plus a nacos server address is what this test gives the initializer to register
        // datasources.
        System.setProperty("vod.sentinel.enabled", "true");
        System.setProperty("vod.sentinel.datasource.rules.nacos.server-addr", "127.0.0.1:8848");

        new SentinelApplicationContextInitializer().initialize(null);

        assertEquals("true", System.getProperty("spring.cloud.sentinel.enabled"));
        for (String type : RULE_TYPES) {
            String prefix = "spring.cloud.sentinel.datasource." + type + "-rules.nacos.";
            // The dataId is built per type, so flow gives vod-meta-api-flow-rules.
            assertEquals("vod-meta-api-" + type + "-rules", System.getProperty(prefix + "dataId"));
            assertEquals(type, System.getProperty(prefix + "rule-type"));
            assertEquals("127.0.0.1:8848", System.getProperty(prefix + "server-addr"));
            // The namespace and group come out the same for every type and are not set from any
            // vod key here.
            assertEquals("sentinel", System.getProperty(prefix + "namespace"));
            assertEquals("SENTINEL_GROUP", System.getProperty(prefix + "groupId"));
        }
    }
}
