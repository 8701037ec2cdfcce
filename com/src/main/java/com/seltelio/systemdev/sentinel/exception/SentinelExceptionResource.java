/*
 * Marker annotation, kept at runtime so the aspect can see it, that selects the methods
 * SentinelExceptionAspect wraps. It is also allowed on types and inherited by subclasses.
 */
package com.seltelio.systemdev.sentinel.exception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface SentinelExceptionResource {
}
