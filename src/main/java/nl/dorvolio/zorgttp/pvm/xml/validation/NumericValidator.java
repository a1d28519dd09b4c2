/*
 * Accepts blank values and any text that Double.parseDouble can parse, and reports an error for
 * everything else.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.apache.log4j.Logger;

public class NumericValidator extends SingleValueValidator {
	private static final Logger LOGGER = Logger.getLogger(NumericValidator.class);
	
	@Override
	protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		if (isValueBlank(value)) return null;
		try {
			// The result is discarded. Only the exception matters, so forms such as "1e3", "NaN"
			// or " 4.5 " pass.
			Double.parseDouble(value);
			return null;
		}
		catch (NumberFormatException nfe) {
			// The exception is only logged at debug level. The returned error is the reported
			// outcome.
			LOGGER.debug(nfe.getClass().getName() + ": " + nfe.getMessage());
			return createError(value,sourceRef,additionalSourceRef);
		}
	}

}
