/*
 * Turns Sentinel block exceptions that escape Spring MVC handlers into plain-text HTTP responses.
 * Each handler reads its message from ConfigTools3 on every call and falls back to a built-in text
 * when the key is absent. Flow, degrade, param-flow and system blocks answer 429 Too Many
 * Requests, which tells the caller to retry later. Authority blocks answer 403 Forbidden because
 * the caller is refused outright.
 */
package com.seltelio.systemdev.sentinel.exception;

import com.alibaba.csp.sentinel.slots.block.authority.AuthorityException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowException;
import com.alibaba.csp.sentinel.slots.system.SystemBlockException;

import common.config.tools.config.ConfigTools3;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class SentinelExceptionHandler {

    @ExceptionHandler(FlowException.class)
    @ResponseBody
    public ResponseEntity<String> handleFlowException(FlowException e) {
        // The message is looked up per request rather than cached in a field, so each response
        // reflects whatever ConfigTools3 returns at that moment.
        String flowControlMessage = ConfigTools3.getConfigAsString("sentinel.flowControlMessage", "System is busy due to flow control, please try again later.");
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(flowControlMessage);
    }

    @ExceptionHandler(DegradeException.class)
    @ResponseBody
    public ResponseEntity<String> handleDegradeException(DegradeException e) {
        String degradeMessage = ConfigTools3.getConfigAsString("sentinel.degradeMessage", "System is degraded, please try again later.");
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(degradeMessage);
    }

    @ExceptionHandler(ParamFlowException.class)
    @ResponseBody
    public ResponseEntity<String> handleParamFlowException(ParamFlowException e) {
        String paramFlowMessage = ConfigTools3.getConfigAsString("sentinel.paramFlowMessage", "System is busy due to param flow control, please try again later.");
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(paramFlowMessage);
    }

    @ExceptionHandler(AuthorityException.class)
    @ResponseBody
    public ResponseEntity<String> handleAuthorityException(AuthorityException e) {
        String authorityMessage = ConfigTools3.getConfigAsString("sentinel.authorityMessage", "Access denied due to authority rules.");
        // Authority rules reject by origin, and retrying does not change the origin. That is why
        // this handler uses 403 instead of the 429 the other handlers use.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(authorityMessage);
    }

    @ExceptionHandler(SystemBlockException.class)
    @ResponseBody
    public ResponseEntity<String> handleSystemBlockException(SystemBlockException e) {
        String systemBlockMessage = ConfigTools3.getConfigAsString("sentinel.systemBlockMessage", "System is blocked, please try again later.");
        return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(systemBlockMessage);
    }
}
