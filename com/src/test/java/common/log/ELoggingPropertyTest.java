/*
 * Checks that ELoggingProperty.isValid accepts exact names such as LOG_PATH only.
 */
package common.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ELoggingPropertyTest {

	@Test
	void isValidMatchesExactNamesOnly() {
		assertTrue(ELoggingProperty.isValid("LOG_PATH"));
		assertTrue(ELoggingProperty.isValid("LOG_PROPERTY_END"));
		// Case matters and a bare prefix is not enough: log_path and LOG are both rejected.
		assertFalse(ELoggingProperty.isValid("log_path"));
		assertFalse(ELoggingProperty.isValid("LOG"));
	}
}
