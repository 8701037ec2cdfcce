/*
 * Handles requests that Sentinel blocks in Spring MVC: it logs which rule fired, raises a
 * deduplicated alarm, then rethrows the block exception. handle() builds two strings from the
 * project name, the host, the URI and the block type. One is a readable message; the other is a
 * dedup key without the time. Both go to SentinelAlarmService.alarm(). getExpInfo() adds rule
 * details to the log line only.
 */
package com.seltelio.systemdev.sentinel.alarm;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.BlockExceptionHandler;
import com.alibaba.csp.sentinel.slots.block.AbstractRule;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowException;
import com.alibaba.csp.sentinel.slots.system.SystemBlockException;
import com.seltelio.systemdev.sentinel.util.HostInfoUtil;
import com.seltelio.systemdev.sentinel.util.TimeUtil;

import common.config.tools.config.ConfigTools3;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 接口限流/熔断降级 预警
 *
 */
@Component
public class VodBlockExceptionHandler implements BlockExceptionHandler {

    private static Logger log = LoggerFactory.getLogger(VodBlockExceptionHandler.class);

    @Autowired
    SentinelAlarmService sentinelAlarmService;

    /**
     * Resolved once at startup and reused for every alarm instead of being looked up per request.
     */
    private String hostName;

    @PostConstruct
    private void init() {
        hostName = HostInfoUtil.getHostAddress();
    }



    /**
     * The alarm is only queued, so rethrowing e afterwards is not delayed by the HTTP send. The
     * blocked request still ends with the BlockException.
     */
    @Override
    public void handle(HttpServletRequest request,
                       HttpServletResponse response,
                       BlockException e) throws Exception {

        // 报警中显示的项目名称
        String projectName = ConfigTools3.getString("vod.sentinel.alarm.project.name","");

        // 触发限流的接口地址
        String uri = request.getRequestURI();

        StringBuilder infoSb = new StringBuilder();
        // The key has the same fields as the message except Time, so repeated blocks of one URI
        // with the same cause map to one key and are deduplicated.
        StringBuilder keySb = new StringBuilder();

        infoSb.append("Title: ").append("sentinel alarm").append("\n");
        infoSb.append("Project: ").append(projectName).append("\n");
        infoSb.append("HostName: ").append(hostName).append("\n");
        infoSb.append("Time: ").append(TimeUtil.getCurrentTimeString()).append("\n");
        infoSb.append("Uri: ").append(uri).append("\n");
        infoSb.append("Info: ");

        // 报警去重 key，不含时间
        keySb.append("Project:").append(projectName).append(",");
        keySb.append("HostName:").append(hostName).append(",");
        keySb.append("Uri:").append(uri).append(",");

        // 限流类型描述
        String info = "";

        // The instanceof checks run in this order and the first match wins, so each exception gets
        // exactly one description.
        if (e instanceof SystemBlockException) {
            info = "blocked by sentinel(system limiting)";
            log.error("handle(),blocked by sentinel(system limiting),{}", getExpInfo(e));
        } else if (e instanceof FlowException) {
            info = "blocked by sentinel(flow limiting)";
            log.error("handle(),blocked by sentinel(flow limiting),{}", getExpInfo(e));
        } else if (e instanceof DegradeException) {
            info = "blocked by sentinel(degrade limiting)";
            log.error("handle(),blocked by sentinel(degrade limiting),{}", getExpInfo(e));
        } else if (e instanceof AuthorityException) {
            info = "blocked by sentinel(authority limiting)";
            log.error("handle(),blocked by sentinel(authority limiting),{}", getExpInfo(e));
        } else if (e instanceof ParamFlowException) {
            info = "blocked by sentinel(para-flow limiting)";
            log.error("handle(),blocked by sentinel(para-flow limiting),{}", getExpInfo(e));
        } else {
            info = "blocked by sentinel";
            log.error("handle(),blocked by sentinel,{}", getExpInfo(e));
        }

        infoSb.append(info);
        // The same description is added to both strings, so blocks of one URI with different
        // causes get separate keys and separate alarms.
        keySb.append(info);



        // 发送报警
        sentinelAlarmService.alarm(keySb.toString(), infoSb.toString());


        // 继续抛出异常
        throw e;
    }


    /**
     * Builds the log detail: ruleLimitApp always, then resourceName plus limitType for system
     * blocks or limitParam for param-flow blocks. Rule id, limitApp and resource are added only
     * when a rule is attached.
     */
    private String getExpInfo(BlockException e){
        if(e==null){
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("ruleLimitApp:").append(e.getRuleLimitApp());

        if (e instanceof SystemBlockException) {
            SystemBlockException ex = (SystemBlockException)e;
            sb.append(",").append("resourceName:").append(ex.getResourceName());
            sb.append(",").append("limitType:").append(ex.getLimitType());
        } else if (e instanceof FlowException) {

        } else if (e instanceof DegradeException) {

        } else if (e instanceof AuthorityException) {

        } else if (e instanceof ParamFlowException) {
            ParamFlowException ex = (ParamFlowException)e;
            sb.append(",").append("resourceName:").append(ex.getResourceName());
            sb.append(",").append("limitParam:").append(ex.getLimitParam());
        }

        // The rule may be null, so its fields are skipped rather than dereferenced.
        AbstractRule rule = e.getRule();
        if(rule!=null){
            sb.append(",").append("rule.id:").append(rule.getId());
            sb.append(",").append("rule.limitApp:").append(rule.getLimitApp());
            sb.append(",").append("rule.resource:").append(rule.getResource());
        }

        return sb.toString();
    }

}
