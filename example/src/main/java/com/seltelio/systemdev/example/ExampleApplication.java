/*
 * Scanning com.seltelio.systemdev loads the library's beans next to this controller. GET /hello
 * answers normally or, with fail set, throws, giving the annotated endpoint failures for the
 * library to handle.
 */
package com.seltelio.systemdev.example;

import com.seltelio.systemdev.sentinel.exception.SentinelExceptionResource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用：运行 com 库，提供一个受 sentinel 保护的接口 GET /hello
 */
@SpringBootApplication(scanBasePackages = "com.seltelio.systemdev")
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @SentinelExceptionResource
    @GetMapping("/hello")
    public String hello(@RequestParam(required = false) String fail) {
        // Any fail value, even an empty one, throws; only a missing parameter returns hello.
        if (fail != null) {
            throw new RuntimeException("hello failed: " + fail);
        }
        return "hello\n";
    }
}
