/*
 * Rejects a non-blank value whose length, as returned by getOptionallyTrimmedValue, exceeds max,
 * which stays 0 until setMax is called.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractLengthValidator;

/**
 * Makes sure values are never longer than the provided criteria.
 */
public class MaxLengthValidator extends AbstractLengthValidator {
	private int max;
	@Override
	protected ValidationDescription validateNonBlankValue(String value, String sourceRef, String additionalSourceRef) {
		// Equal length passes: with max 5, "abcde" is accepted and "abcdef" is rejected.
		return getOptionallyTrimmedValue(value).length() > max ? createError(value,sourceRef,additionalSourceRef) : null;
	}
	public void setMax(int max) {
		this.max = max;
	}
}
