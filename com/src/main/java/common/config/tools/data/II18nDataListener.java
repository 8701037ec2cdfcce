/*
 * Applies one changed i18n record to a shared key/value map: status 0 deletes the entry, and any
 * other status stores the record's value.
 */
package common.config.tools.data;

import com.google.common.base.Strings;

import common.config.tools.data.model.I18nDataObject;

import java.util.Map;

@Deprecated
public interface II18nDataListener extends IDataChangeListener<I18nDataObject> {

	@Override
	default void processData(I18nDataObject latest, Map<String, String> current) {
		// The map key combines language and key, so each language holds its own entry.
		String k = I18nTools.buildI18nKey(latest.getLang(), latest.getKey());
		String v = current.get(k);

		if (latest.getStatus() == 0) {
			// An entry mapped to an empty string is left in place.
			if (!Strings.isNullOrEmpty(v)) {
				current.remove(k);
				logger.info("[DataLoader][Delete][{}.{}]=[{}]", latest.getLang(), latest.getKey(), latest.getValue());
			}
		} else {
			current.put(k, latest.getValue());
			// The old value is logged as null when the key was new.
			logger.info("[DataLoader][Update][{}]=[{}->{}]", latest.getKey(), v, latest.getValue());
		}
	}
}
