/*
 * Stand-in for the alarm notice service that SentinelAlarmService posts to
 * (vod.sentinal.alarm.noticeUrl). It prints each posted body on a line and answers 200; it sends
 * nothing on to Lark.
 *
 * Run: java stubs/NoticeStub.java <port>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NoticeStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("notice " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("notice stand-in on port " + args[0]);
    }
}
