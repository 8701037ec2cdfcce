/*
 * Runs each method annotated with SentinelExceptionResource unchanged and catches whatever it
 * throws. Unexpected failures are reported to Sentinel before being rethrown. Expected failures
 * are rethrown as they are.
 */
package com.seltelio.systemdev.sentinel.exception;

import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import comm.base.tools.api.exception.ApiException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.MethodArgumentNotValidException;

@Aspect
@Component
public class SentinelExceptionAspect {

    @Pointcut(value = "@annotation(com.seltelio.systemdev.sentinel.exception.SentinelExceptionResource)")
    public void sentinelExceptionPointcut() {}


    @Around("sentinelExceptionPointcut()")
    public Object invokeResourceWithSentinel(ProceedingJoinPoint pjp) throws Throwable {
        try{
            return pjp.proceed();
        } catch (Throwable ex) {

            // Only unexpected errors are counted by Sentinel; block, argument and API errors are rethrown untraced
            if (!(ex instanceof BlockException)
                    && !(ex instanceof IllegalArgumentException)
                    && !(ex instanceof ApiException)
                    && !(ex instanceof MethodArgumentNotValidException)
            ) {
                // Tracer.trace records the exception against the current Sentinel entry, so
                // exception-based degrade rules can count it. The same exception object is
                // rethrown afterwards.
                Tracer.trace(ex);
                throw ex;

            }
            throw ex;
        }
    }

}
