/*
 * Starts the library inside a Spring Boot test application and sends real requests through
 * MockMvc, so Sentinel's web interceptor, rules loaded in code, the block handler and the alarm
 * service run together. A JDK HttpServer on a free local port serves as the notice endpoint that
 * records each alarm body and as the nacos address. Rules go straight into Sentinel's static rule
 * managers, so each test uses its own resource path to keep its rules apart.
 */
package com.seltelio.systemdev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRule;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRuleManager;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.seltelio.systemdev.sentinel.alarm.LarkRestTemplate;
import com.seltelio.systemdev.sentinel.alarm.SentinelAlarmService;
import com.seltelio.systemdev.sentinel.exception.SentinelExceptionResource;
import com.sun.net.httpserver.HttpServer;

import comm.base.tools.api.exception.ApiException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The library in a host's Spring context, with Sentinel's web interceptor, rules and alarms.
 */
@SpringBootTest(classes = SentinelWebTest.TestApplication.class)
@AutoConfigureMockMvc
class SentinelWebTest {

    /**
     * Copy-on-write because the receiver's thread appends bodies while the test thread reads them.
     */
    private static final List<String> alarms = new CopyOnWriteArrayList<>();

    private static HttpServer receiver;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SentinelAlarmService sentinelAlarmService;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/notice", exchange -> {
            alarms.add(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // Length -1 sends a 200 with no body, so doAlarm gets a response and only logs it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // The same host and port serve as the nacos address and as the notice URL.
        String local = "127.0.0.1:" + receiver.getAddress().getPort();
        System.setProperty("vod.sentinel.enabled", "true");
        // no rules there: the receiver answers 404 to the nacos client
        System.setProperty("vod.sentinel.datasource.rules.nacos.server-addr", local);
        // doAlarm posts to noticeUrl; larkUrl only travels inside the body, so it is never
        // contacted.
        System.setProperty("vod.sentinal.alarm.noticeUrl", "http://" + local + "/notice");
        System.setProperty("vod.sentinal.alarm.larkUrl", "http://lark.example/hook");
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        receiver.stop(0);
        // Removes the keys start() set, and any the initializer wrote, so they don't reach other
        // test classes.
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("vod.") || k.startsWith("spring.cloud.sentinel.") || k.equals("project.name"))
                .forEach(System::clearProperty);
    }

    @Test
    void flowRuleAnswers429AndAlarmsOncePerPeriod() throws Exception {
        // the initializer registered through spring.factories set up the nacos rule datasources
        assertTrue(context.containsBean("flow-rules-sentinel-nacos-datasource"));
        // The resource name is the request path. Count 1 under the default QPS grade lets the
        // first GET in a second pass and blocks the next three.
        FlowRule rule = new FlowRule("/flow");
        rule.setCount(1);
        FlowRuleManager.loadRules(Collections.singletonList(rule));

        mockMvc.perform(get("/flow")).andExpect(status().isOk());
        // The three blocks share one host, uri and type, so they share one dedup key.
        for (int i = 0; i < 3; i++) {
            mockMvc.perform(get("/flow")).andExpect(status().is(429))
                    .andExpect(content().string("System is busy due to flow control, please try again later."));
        }
        // sent after the queued alarms on the same single sending thread
        sentinelAlarmService.alarm("end", "end");
        // Waits at most 10 s, leaving early once a body with the text end arrives.
        long deadline = System.currentTimeMillis() + 10000;
        while (alarms.stream().noneMatch(a -> a.contains("\"end\"")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        List<String> flowAlarms = alarms.stream().filter(a -> a.contains("Uri: /flow")).collect(Collectors.toList());
        // One alarm despite three blocks; the full list is the failure message so a mismatch shows
        // what arrived.
        assertEquals(1, flowAlarms.size(), alarms.toString());
        // Parses the raw body to check the JSON shape the alarm entity produces.
        JsonNode alarm = new ObjectMapper().readTree(flowAlarms.get(0));
        assertEquals("http://lark.example/hook", alarm.get("url").asText());
        assertEquals("text", alarm.get("msg_type").asText());
        // The block type comes last because the handler appends it after the Info label.
        assertTrue(alarm.get("content").get("text").asText().endsWith("Info: blocked by sentinel(flow limiting)"));
    }

    @Test
    void alarmThreadsEndWhenTheContextCloses() throws Exception {
        ExecutorService pool;
        try (AnnotationConfigApplicationContext own = new AnnotationConfigApplicationContext(
                LarkRestTemplate.class, SentinelAlarmService.class)) {
            SentinelAlarmService service = own.getBean(SentinelAlarmService.class);
            // Queues one alarm so the pool has a worker thread when the context closes.
            service.alarm("closing", "closing");
            // Read by reflection because the field is private, and kept past the try so it can be
            // checked after the close.
            pool = (ExecutorService) ReflectionTestUtils.getField(service, "sentThreadPool");
        }
        // Queued work may still finish after shutdown, so this waits up to 10 s for the worker to
        // end.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    void authorityRuleBlacklistsTheOriginHeader() throws Exception {
        // Black-list strategy on /auth with bad-app as the listed origin; the test sends that name
        // in the origin header.
        AuthorityRule rule = new AuthorityRule();
        rule.setResource("/auth");
        rule.setStrategy(RuleConstant.AUTHORITY_BLACK);
        rule.setLimitApp("bad-app");
        AuthorityRuleManager.loadRules(Collections.singletonList(rule));

        // The listed origin gets 403 with the authority message, while good-app passes.
        mockMvc.perform(get("/auth").header("origin", "bad-app")).andExpect(status().isForbidden())
                .andExpect(content().string("Access denied due to authority rules."));
        mockMvc.perform(get("/auth").header("origin", "good-app")).andExpect(status().isOk());
    }

    @Test
    void degradeRuleCountsOnlyUnexpectedExceptions() throws Exception {
        // Exception-count grade with count 2, a minimum of 1 request and a 60 s statistic window;
        // once tripped the breaker stays open for 60 s.
        DegradeRule rule = new DegradeRule("/degrade").setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT)
                .setCount(2).setTimeWindow(60).setMinRequestAmount(1).setStatIntervalMs(60000);
        DegradeRuleManager.loadRules(Collections.singletonList(rule));

        // Three ApiException failures answer 500, yet the plain GET after them still gets 200, so
        // they did not open the breaker.
        for (int i = 0; i < 3; i++) {
            mockMvc.perform(get("/degrade").param("error", "api")).andExpect(status().isInternalServerError());
        }
        mockMvc.perform(get("/degrade")).andExpect(status().isOk());
        // Three IllegalStateException failures do open it, and the next GET gets 429 with the
        // degrade message.
        for (int i = 0; i < 3; i++) {
            mockMvc.perform(get("/degrade").param("error", "unexpected")).andExpect(status().isInternalServerError());
        }
        mockMvc.perform(get("/degrade")).andExpect(status().is(429))
                .andExpect(content().string("System is degraded, please try again later."));
    }

    /**
     * Scanning the library's base package loads its components as they would be in a host
     * application.
     */
    @SpringBootApplication(scanBasePackages = "com.seltelio.systemdev")
    @Import(TestController.class)
    static class TestApplication {
    }

    @RestController
    public static class TestController {

        /**
         * One method serves both the flow and authority tests, each using its own path.
         */
        @GetMapping({"/flow", "/auth"})
        public String ok() {
            return "ok";
        }

        @SentinelExceptionResource
        @GetMapping("/degrade")
        public String degrade(@RequestParam(required = false) String error) {
            if ("api".equals(error)) {
                throw new ApiException();
            }
            if ("unexpected".equals(error)) {
                throw new IllegalStateException("unexpected");
            }
            return "ok";
        }

        /**
         * Turns both exception cases into a 500 with body failed, which the degrade test expects
         * as isInternalServerError.
         */
        @ExceptionHandler(RuntimeException.class)
        public ResponseEntity<String> failed(RuntimeException e) {
            return ResponseEntity.status(500).body("failed");
        }
    }
}
