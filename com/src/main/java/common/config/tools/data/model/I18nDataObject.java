/*
 * Holds one localized entry, where lang and key together address it; the listener test files lang
 * 2 and key title under 2.title.
 */
package common.config.tools.data.model;

/**
 * 描述: 一条多语言数据。status 为 0 表示删除。
 */
public class I18nDataObject {
	private int		lang;
	private String	key;
	private String	value;
	private int		status;

	public int getLang() {
		return lang;
	}

	public void setLang(int lang) {
		this.lang = lang;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
