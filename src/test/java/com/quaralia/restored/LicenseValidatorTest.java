/*
 * Checks that LicenseValidator rejects keys that are empty, keys with four or six groups, and
 * five-group keys that fail its check, in both the personal and the server variants.
 */
package com.quaralia.restored;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseValidatorTest {

	@Test
	public void rejectsMalformedKeys() {
		assertFalse(LicenseValidator.validate(""));
		assertFalse(LicenseValidator.validate("ABCDE-FGHIJ-KLMNO-PQRST"));
		assertFalse(LicenseValidator.validate("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z"));
		assertFalse(LicenseValidator.validate("11111-11111-11111-11111-11111"));
		assertFalse(LicenseValidator.validatePersonal("00000-00000-00000-00000-0000Z"));
		assertFalse(LicenseValidator.validateServer("00000-00000-00000-00000-0000Z"));
	}
}
