/*
 * Every typed getter goes through getString, so a string and a typed read of one key always see
 * the same value.
 */
package common.config.tools.config;

/**
 * 配置读取工具：每次调用都读取 JVM 系统属性（-D），修改后立即生效；不存在的 key 返回默认值。
 */
public class ConfigTools3 {

	public static String getString(String key, String def) {
		return System.getProperty(key, def);
	}

	public static String getConfigAsString(String key, String def) {
		return getString(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		String v = getString(key, null);
		// Any value other than true, ignoring case, gives false, not the default.
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public static int getInt(String key, int def) {
		String v = getString(key, null);
		// A non-numeric value throws NumberFormatException rather than falling back to def.
		return v == null ? def : Integer.parseInt(v.trim());
	}
}
