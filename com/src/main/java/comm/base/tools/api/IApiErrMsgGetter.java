/*
 * Maps an error code, language, trace id and uin to a message.
 */
package comm.base.tools.api;

/**
 * 描述: API错误消息提供者接口。
 */
public interface IApiErrMsgGetter {
	String get(int errCode, int lang, String traceId, String uin);
}
