/*
 * Body that SentinelAlarmService posts for each alarm: the Lark URL, a message type and a nested
 * holder for the alarm text, each set through its own setter before sending.
 */
package com.seltelio.systemdev.sentinel.alarm;

/**
 * 报警请求体，序列化为 {"url":…,"msg_type":"text","content":{"text":…}}
 */
public class SentinelAlarmEntity {

    // Lark 报警地址
    private String url;

    /**
     * The underscore is kept so the getter getMsg_type maps to the JSON key msg_type; doAlarm
     * always sets it to text.
     */
    private String msg_type;

    private SentinelAlarmContentEntity content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public SentinelAlarmContentEntity getContent() {
        return content;
    }

    public void setContent(SentinelAlarmContentEntity content) {
        this.content = content;
    }

    public static class SentinelAlarmContentEntity {

        private String text;

        /**
         * The only way to set the text, since the class has no setter.
         */
        public SentinelAlarmContentEntity(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
