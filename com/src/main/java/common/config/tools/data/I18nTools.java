package common.config.tools.data;

public class I18nTools {

	/**
	 * The lang-qualified key: lang.key.
	 */
	public static String buildI18nKey(int lang, String key) {
		return lang + "." + key;
	}
}
