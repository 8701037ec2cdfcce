/*
 * Returns the lark.secret setting as a string from ConfigTools3, with a fixed default.
 */
package com.seltelio.systemdev.sentinel.config;

import common.config.tools.config.ConfigTools3;

public class NacosConfiguration {

    public static String get(){
        return ConfigTools3.getConfigAsString("lark.secret", "YOUR_LARK_SECRET");
    }
}
