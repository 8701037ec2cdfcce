package com.alibaba.csp.sentinel.spi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an SPI implementation and describes how it is loaded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Spi {
    /**
     * Bounds of the load order.
     */
    int ORDER_HIGHEST = Integer.MIN_VALUE;
    int ORDER_LOWEST = Integer.MAX_VALUE;

    /**
     * SPI name.
     *
     * @return name
     */
    String value() default "";

    /**
     * Whether the service instance is singleton.
     *
     * @return singleton or not
     */
    boolean isSingleton() default true;

    /**
     * Whether the SPI is the default implementation.
     *
     * @return default or not
     */
    boolean isDefault() default false;

    /**
     * Set the load order of this SPI. Lower value means higher priority.
     * Highest order: {@link #ORDER_HIGHEST} = {@link Integer#MIN_VALUE}.
     * Lowest order: {@link #ORDER_LOWEST} = {@link Integer#MAX_VALUE}.
     *
     * @return the load order (the min will be the front)
     */
    int order() default 0;
}
