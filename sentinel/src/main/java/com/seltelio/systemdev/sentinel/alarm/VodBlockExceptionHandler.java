/*
 * Handles requests that Sentinel's Spring MVC adapter has blocked. It sorts the BlockException by
 * subtype, logs the rule details, passes a key and a readable message to VodSentinelAlarmService,
 * and then rethrows. The message is multi-line (title, project, host, time, URI, reason) for the
 * notification. The key is a compact comma-joined form without the time, so repeated blocks of one
 * kind on the same host and URI share a key that the alarm service can throttle.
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

@Component
public class VodBlockExceptionHandler implements BlockExceptionHandler {
	private static Logger log = LoggerFactory.getLogger(VodBlockExceptionHandler.class);

	@Autowired
	VodSentinelAlarmService vodSentinelAlarmService;
	private String hostName;

	@PostConstruct
	private void init() {
		hostName = HostInfoUtil.getHostAddress();
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, BlockException e) throws Exception {
		// Read on every call rather than cached like hostName; an unset name leaves the Project
		// field empty.
		String projectName = ConfigTools3.getString("sentinel.alarm.project.name", "");
		String uri = request.getRequestURI();

		StringBuilder infoSb = new StringBuilder();
		StringBuilder keySb = new StringBuilder();
		infoSb.append("Title: ").append("sentinel alarm").append("\n");
		infoSb.append("Project: ").append(projectName).append("\n");
		infoSb.append("HostName: ").append(hostName).append("\n");
		infoSb.append("Time: ").append(TimeUtil.getCurrentTimeString()).append("\n");
		infoSb.append("Uri: ").append(uri).append("\n");
		infoSb.append("Info: ");

		keySb.append("Project:").append(projectName).append(",");
		keySb.append("HostName:").append(hostName).append(",");
		keySb.append("Uri:").append(uri).append(",");
		String info = "";
		// Checks run in order and the first match wins; any subtype outside these five gets the
		// generic text.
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
		keySb.append(info);

		// This only hands the alarm to the service's thread pool, so the request thread does not
		// wait for the HTTP call.
		vodSentinelAlarmService.alarm(keySb.toString(), infoSb.toString());
		// No response is written here; the same BlockException propagates to whoever called
		// handle.
		throw e;
	}

	/**
	 * Builds a one-line log summary. It always includes ruleLimitApp, adds resourceName with
	 * limitType for system blocks or with limitParam for parameter-flow blocks, then adds the
	 * rule's id, limitApp and resource when a rule is attached. A null exception yields "null".
	 */
	private String getExpInfo(BlockException e) {
		if (e == null)
			return "null";

		StringBuilder sb = new StringBuilder();
		sb.append("ruleLimitApp:").append(e.getRuleLimitApp());

		// Flow, degrade and authority blocks add nothing at this step; their details come only
		// from the rule section below.
		if (e instanceof SystemBlockException) {
			SystemBlockException ex = (SystemBlockException) e;
			sb.append(",").append("resourceName:").append(ex.getResourceName());
			sb.append(",").append("limitType:").append(ex.getLimitType());
		} else if (e instanceof FlowException) {
		} else if (e instanceof DegradeException) {
		} else if (e instanceof AuthorityException) {
		} else if (e instanceof ParamFlowException) {
			ParamFlowException ex = (ParamFlowException) e;
			sb.append(",").append("resourceName:").append(ex.getResourceName());
			sb.append(",").append("limitParam:").append(ex.getLimitParam());
		}

		AbstractRule rule = e.getRule();
		if (rule != null) {
			sb.append(",").append("rule.id:").append(rule.getId());
			sb.append(",").append("rule.limitApp:").append(rule.getLimitApp());
			sb.append(",").append("rule.resource:").append(rule.getResource());
		}
		return sb.toString();
	}
}
