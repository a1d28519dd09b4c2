/*
 * Rejects a non-blank value shorter than min, measured on the value exactly as given.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractLengthValidator;

public class MinLengthValidator extends AbstractLengthValidator {
	private int min;
	@Override
	protected ValidationDescription validateNonBlankValue(String value, String sourceRef, String additionalSourceRef) {
		// With min 3, "ab" is rejected and "abc" passes; the default min of 0 accepts every
		// string.
		return (value.length() < min) ? createError(value,sourceRef,additionalSourceRef) : null;
	}
	public void setMin(int min) {
		this.min = min;
	}
}
