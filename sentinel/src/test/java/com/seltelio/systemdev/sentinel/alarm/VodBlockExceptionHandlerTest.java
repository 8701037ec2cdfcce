/*
 * Runs VodBlockExceptionHandler with LarkRestTemplate and VodSentinelAlarmService in a small
 * Spring context, posting to a local HttpServer that records each body. It checks that the block
 * is rethrown unchanged, that a repeated block on one uri brings one alarm while another uri
 * brings its own, and that the sending pool ends once the context closes.
 */
package com.seltelio.systemdev.sentinel.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.StreamUtils;

class VodBlockExceptionHandlerTest {

	@Test
	void flowBlockIsRethrownAndAlarmedOncePerPeriod() throws Exception {
		// Copy-on-write because the receiver's thread adds bodies while the test thread reads
		// them.
		List<String> bodies = new CopyOnWriteArrayList<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches /notice along with any other path.
		receiver.createContext("/", exchange -> {
			bodies.add(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		ExecutorService pool;
		// The port is only known once the server has started, so the notice URL is built here.
		System.setProperty("sentinal.alarm.noticeUrl", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/notice");
		System.setProperty("sentinal.alarm.larkUrl", "http://lark.example/hook");
		// Closing the context at the end of the try runs the alarm service's shutdown.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				LarkRestTemplate.class, VodSentinelAlarmService.class, VodBlockExceptionHandler.class)) {
			VodBlockExceptionHandler handler = context.getBean(VodBlockExceptionHandler.class);
			// Origin default with a flow rule on /hello, so the handler files it under the flow
			// limiting type.
			FlowException flow = new FlowException("default", new FlowRule("/hello"));
			MockHttpServletRequest hello = new MockHttpServletRequest("GET", "/hello");

			// assertSame shows the handler rethrows the very instance it was given.
			assertSame(flow, assertThrows(FlowException.class, () -> handler.handle(hello, new MockHttpServletResponse(), flow)));
			// Same uri and type inside the period, so this block adds no alarm.
			assertThrows(FlowException.class, () -> handler.handle(hello, new MockHttpServletResponse(), flow));
			// a block on another uri is sent after the deduplicated one, on the same single sending thread
			assertThrows(FlowException.class, () -> handler.handle(new MockHttpServletRequest("GET", "/other"),
					new MockHttpServletResponse(), flow));

			// Polls every 50 ms for up to 10 s until two bodies have arrived.
			long deadline = System.currentTimeMillis() + 10000;
			while (bodies.size() < 2 && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			// Two bodies: one for /hello and one for /other.
			assertEquals(2, bodies.size());
			JsonNode alarm = new ObjectMapper().readTree(bodies.get(0));
			assertEquals("http://lark.example/hook", alarm.get("url").asText());
			assertEquals("text", alarm.get("msg_type").asText());
			String text = alarm.get("content").get("text").asText();
			// The Uri line ends with a newline and the text ends with the block type, the order in
			// which the handler appends them.
			assertTrue(text.contains("Uri: /hello\n") && text.endsWith("blocked by sentinel(flow limiting)"), text);
			assertTrue(bodies.get(1).contains("Uri: /other"));
			// Fetched by reflection while the context is still open, then checked after it closes.
			pool = (ExecutorService) ReflectionTestUtils.getField(context.getBean(VodSentinelAlarmService.class), "sentThreadPool");
		} finally {
			// In finally so a failed assertion still stops the server and clears both properties.
			receiver.stop(0);
			System.clearProperty("sentinal.alarm.noticeUrl");
			System.clearProperty("sentinal.alarm.larkUrl");
		}
		// the sending threads end with the context
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
	}
}
