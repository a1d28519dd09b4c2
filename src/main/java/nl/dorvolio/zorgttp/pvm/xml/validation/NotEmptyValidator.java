/*
 * Reports an error for any value that isValueBlank treats as blank and accepts everything else.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

/**
 * By default however, an empty value is NOT allowed!
 * 
 */
public class NotEmptyValidator extends SingleValueValidator {

	@Override
	protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		// Blank values are what this check rejects; the other single-value validators skip them.
		return isValueBlank(value) ? createError(value,sourceRef,additionalSourceRef) : null;
	}

}
