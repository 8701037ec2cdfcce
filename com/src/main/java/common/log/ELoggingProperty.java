/*
 * Names of the logging module's dynamic settings, with an exact-name membership check.
 */
package common.log;

/**
 * 日志模块的动态配置属性
 */
public enum ELoggingProperty {
	LOG_PATH,
	LOG_MODULE,
	LOG_FILE_SIZE,
	INFO_FILE_COUNT,
	ERROR_FILE_COUNT,
	STAT_FILE_COUNT,
	ALARM_FILE_COUNT,
	LOG_AUTO_GET_NAME,
	LOG_PROPERTY_END;

	/**
	 * Matching is case-sensitive and includes LOG_PROPERTY_END; a null k throws
	 * NullPointerException.
	 */
	public static boolean isValid(String k) {
		for (ELoggingProperty e : ELoggingProperty.values()) {
			if (e.name().contentEquals(k)) {
				return true;
			}
		}
		return false;
	}
}
