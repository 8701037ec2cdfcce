/*
 * Sends alarm messages over HTTP in the background and suppresses repeats of the same key within a
 * configurable period. alarm() is the entry point: it checks a live on/off switch, then queues a
 * task on a fixed thread pool. The task checks and updates the shared infoTimes map under a lock
 * and calls doAlarm() outside it. The pool is shut down when the bean is destroyed.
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
 * 报警
 */
@Service
public class SentinelAlarmService {

    private static Logger log = LoggerFactory.getLogger(SentinelAlarmService.class);

    @Autowired
    private RestTemplate sentinalRestTemplate;

    //线程池处理
    private ExecutorService sentThreadPool = Executors.newFixedThreadPool(
            ConfigTools3.getInt("vod.sentinal.alarm.threadCount", 1)
    );

    /**
     * Maps each alarm key to the time its last send was attempted; it is shared by every worker
     * thread and only touched inside the synchronized block.
     */
    Map<String, Long> infoTimes = new ConcurrentHashMap<>();

    /**
     * 异步发送报警，同一 key 在报警周期内只发送一次
     *
     * @param key  去重用的 key
     * @param info 报警内容
     */
    public void alarm(String key, String info) {

        // Read on every call, so the switch can be flipped at runtime without a restart.
        boolean enabled = ConfigTools3.getBoolean("vod.sentinal.alarm.enabled", true);
        if (!enabled) {
            log.info("alarm(),sentinel alarm is disabled." );
            return;
        }

        sentThreadPool.execute(() ->{
            try {
                // The lock makes the read-check-write on infoTimes atomic, so two workers cannot
                // both pass the period check for the same key.
                synchronized (this) {
                    int infoTimeSize = ConfigTools3.getInt("vod.sentinal.alarm.infoTimeSize", 100000);
                    if (infoTimes.size() > infoTimeSize) {
                        // 数量保护
                        log.info("alarm(),infoTimes size is exceeded max.{} > {}",
                                infoTimes.size(), infoTimeSize);
                        // The whole map is cleared, not trimmed, so after this every key can alarm
                        // again at once.
                        infoTimes.clear();
                    }
                    // 控制报警周期内不重复发送，默认30秒
                    int alarmPeriodMs = ConfigTools3.getInt("vod.sentinal.alarm.alarmPeriodMs", 30 * 1000);
                    Long lastTime = infoTimes.getOrDefault(key, null);
                    // For example, with a 30000 ms period and a last send 10000 ms ago, 10000 <
                    // 30000 and the alarm is dropped.
                    if (lastTime != null && System.currentTimeMillis() - lastTime < alarmPeriodMs) {
                        log.info("alarm(),sentinel alarm is ignore in {}ms.{}", alarmPeriodMs, key);
                        return;
                    }
                    // The time is recorded before sending, so a send that fails still suppresses
                    // that key for the rest of the period.
                    infoTimes.put(key, System.currentTimeMillis());
                }

                // The send runs outside the lock, so a slow HTTP call holds up only its own
                // worker, not the duplicate check for other keys.
                doAlarm(key, info);
            }catch (Exception ex){
                // Failures are only logged; the caller of alarm() never sees them.
                log.error("alarm(),exception.",ex);
            }
        });


    }

    // Queued alarms still go out; the workers end with the context instead of outliving it.
    @PreDestroy
    public void shutdown() {
        sentThreadPool.shutdown();
    }


    /**
     * Builds a JSON text message that carries the Lark URL in its body and posts it to the notice
     * URL. A null response is turned into an exception so the worker logs it.
     */
    private void doAlarm(String key, String info) throws Exception {

        HttpHeaders requestHeaders = new HttpHeaders();
        MediaType mediaType = MediaType.parseMediaType("application/json;charset=utf-8");
        requestHeaders.setContentType(mediaType);

        // 报警地址 -- Lark报警，一个
        String larkUrl = ConfigTools3.getString("vod.sentinal.alarm.larkUrl", "");

        SentinelAlarmEntity alarmEntity = new SentinelAlarmEntity();
        alarmEntity.setUrl(larkUrl);
        alarmEntity.setMsg_type("text");
        // The info text becomes the message content; the key appears only in the log line below.
        alarmEntity.setContent(new SentinelAlarmEntity.SentinelAlarmContentEntity(info));

        // 发送HttpEntity
        HttpEntity httpEntity = new HttpEntity(alarmEntity, requestHeaders);
        // 统一通知地址
        String url = ConfigTools3.getString("vod.sentinal.alarm.noticeUrl", "");

        log.info("doAlarm(),noticeUrl:{},lackUrl:{},message:[{}]", url, larkUrl, key);
        ResponseEntity<String> postForEntity = null;
        try {
            postForEntity = sentinalRestTemplate.postForEntity(url, httpEntity, String.class);
        }catch (Exception e1){
            throw e1;
        }

        if (postForEntity == null) {
            log.error("doAlarm(),alarm response is empty" );
            throw new Exception("alarm response is empty");
        }

        log.info("doAlarm(),response:{},{}", postForEntity.getStatusCode(), postForEntity.getBody());
    }

}
