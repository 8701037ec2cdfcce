/*
 * Throttles and sends Sentinel block alarms. alarm queues each call on a fixed thread pool, where
 * a per-key timestamp map drops repeats of the same key within a configurable period. Accepted
 * alarms are posted as JSON to a notice service, with the Lark URL and text in the body.
 * Synchronizing on the service instance makes the check-and-record step atomic across pool
 * threads, and the pool is shut down when the context closes.
 */
package com.seltelio.systemdev.sentinel.alarm;

import common.config.tools.config.ConfigTools3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
	按key和时间间隔发出相应的告警信息
 */
@Service
public class VodSentinelAlarmService {
	private static Logger		log					= LoggerFactory.getLogger(VodSentinelAlarmService.class);
	@Autowired
	private RestTemplate		sentinalRestTemplate;

	//发送告警的线程池
	private ExecutorService		sentThreadPool		= Executors.newFixedThreadPool(ConfigTools3.getInt("sentinal.alarm.threadCount", 1));
	//所有收到的infoKey，以及收到时间
	Map<String, Long>			infoTimes			= new ConcurrentHashMap<>();

	public void alarm(String key, String info) {
		//是否启用告警功能
		boolean enabled = ConfigTools3.getBoolean("sentinal.alarm.enabled", true);
		if (!enabled) {
			log.info("alarm(),sentinel alarm is disabled.");
			return;
		}

		// Deduplication runs on the pool thread, not the caller's. Exceptions are only logged and
		// never reach the caller.
		sentThreadPool.execute (() -> {
			try {
				synchronized (this) {
					//最大个数
					int infoTimeSize = ConfigTools3.getInt("sentinal.alarm.infoTimeSize", 100000);
					// Once more than infoTimeSize keys are stored, all of them are dropped, so
					// every key may fire again at once.
					if (infoTimes.size() > infoTimeSize) {
						log.info("alarm(),infoTimes size is exceeded max.{} > {}", infoTimes.size(), infoTimeSize);
						infoTimes.clear();
					}

					//间隔时间内的相同告警需要屏蔽
					int alarmPeriodMs = ConfigTools3.getInt("sentinal.alarm.alarmPeriodMs", 30000);
					Long lastTime = infoTimes.getOrDefault(key, null);
					if (lastTime != null) {
						// With the 30000 ms default, a key accepted at t=10000 is skipped at
						// t=35000 (25000 < 30000) and sent again at t=40000; skipped calls do not
						// refresh the timestamp.
						if ((System.currentTimeMillis() - lastTime) < alarmPeriodMs) {
							log.info("alarm(),sentinel alarm is ignore in {}ms.{}", alarmPeriodMs, key);
							return;
						}
					}
					// The time is recorded before sending, so a failed send still suppresses the
					// same key for the whole period.
					infoTimes.put(key, System.currentTimeMillis());
				}

				// Called outside the lock, so a slow HTTP call does not hold up the checks on
				// other pool threads.
				doAlarm(key, info);
			} catch (Exception ex) {
				log.error("alarm(),exception.", ex);
			}
		});
	}

	//上下文关闭时停止线程池，已排队的告警仍会发出
	@PreDestroy
	public void shutdown() {
		sentThreadPool.shutdown();
	}

	private void doAlarm(String key, String info) throws Exception {
		//请求头
		HttpHeaders requestHeaders = new HttpHeaders();
		MediaType mediaType = MediaType.parseMediaType("application/json;charset=utf-8");
		requestHeaders.setContentType(mediaType);

		//请求Lackurl
		String larkUrl = ConfigTools3.getString("sentinal.alarm.larkUrl", "");
		SentinelAlarmEntity alarmEntity = new SentinelAlarmEntity();
		alarmEntity.setUrl(larkUrl);
		alarmEntity.setMsg_type("text");
		alarmEntity.setContent(new SentinelAlarmEntity.SentinelAlarmContentEntity(info));
		HttpEntity httpEntity = new HttpEntity(alarmEntity, requestHeaders);

		//调用实际发送的上游服务器
		String url = ConfigTools3.getString("sentinal.alarm.noticeUrl", "");
		log.info("doAlarm(),noticeUrl:{},lackUrl:{},message:[{}]", url, larkUrl, key);
		ResponseEntity<String> postForEntity = null;
		try {
			postForEntity = sentinalRestTemplate.postForEntity(url, httpEntity, String.class);
		} catch (Exception e) {
			throw e;
		}

		if (postForEntity == null) {
			log.error("doAlarm(),alarm response is empty");
			throw new Exception("alarm response is empty");
		}

		// With RestTemplate's default error handler, non-2xx replies throw before this line, so
		// the status logged here is normally 2xx.
		log.info("doAlarm(),response:{},{}", postForEntity.getStatusCode(), postForEntity.getBody());
	}
}
