/*
 * Checks the default processData of II18nDataListener: a record is put under its lang.key, and
 * status 0 removes that key.
 */
package common.config.tools.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.config.tools.data.model.I18nDataObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class II18nDataListenerTest {

	@Test
	void statusZeroRemovesTheKeyAndOtherStatusesPutIt() {
		// The anonymous subclass has an empty body, so processData here comes from the interface
		// itself.
		II18nDataListener listener = new II18nDataListener() {
		};
		Map<String, String> current = new HashMap<>();
		I18nDataObject data = new I18nDataObject();
		data.setLang(2);
		data.setKey("title");
		data.setValue("Hello");
		data.setStatus(1);

		listener.processData(data, current);
		// Lang 2 and key title give the map key 2.title.
		assertEquals("Hello", current.get("2.title"));

		// The same object is reused with status 0, so removal targets the same key.
		data.setStatus(0);
		listener.processData(data, current);
		assertTrue(current.isEmpty());
	}
}
