package comm.base.tools.api.exception;

/**
 * 描述: API 业务异常。
 */
public class ApiException extends RuntimeException {
}
