package com.seltelio.systemdev.sentinel.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本机信息
 */
public class HostInfoUtil {

    /**
     * This host's IP address, or "unknown" when it can't be resolved.
     */
    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }
}
