/*
 * Accepts a non-blank value only if it has exactly the configured number of characters; blank
 * values are handled by AbstractLengthValidator.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractLengthValidator;

public class LengthValidator extends AbstractLengthValidator {

    private int length;

    @Override
    protected ValidationDescription validateNonBlankValue(String value, String sourceRef, String additionalSourceRef) {
        // length defaults to 0, so if it is never set, every non-blank value fails.
        if (value.length() != length) {
            return createError(value, sourceRef, additionalSourceRef);
        }
        return null;
    }

    public void setLength(int length) {
        this.length = length;
    }

}
