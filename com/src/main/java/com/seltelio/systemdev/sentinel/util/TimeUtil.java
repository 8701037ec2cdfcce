/*
 * Formats the current time in the JVM's default zone, to the second, for the Time line of alarm
 * texts.
 */
package com.seltelio.systemdev.sentinel.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * One shared formatter is enough, as DateTimeFormatter is immutable.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getCurrentTimeString() {
        return LocalDateTime.now().format(FORMATTER);
    }
}
