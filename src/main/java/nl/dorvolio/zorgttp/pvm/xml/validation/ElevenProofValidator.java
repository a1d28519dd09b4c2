/*
 * Rejects a value that fails the ElevenProof check. Blank values, and a configured skip value
 * matched ignoring case, pass without being checked.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.ElevenProof;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.ElevenProofImpl;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

public class ElevenProofValidator extends SingleValueValidator {

    ElevenProof elevenProof = new ElevenProofImpl();
    private String skipValue = null;

    @Override
    protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
        // Blank and skip values are filtered out before isValid, so they are never passed to it.
        if (isValueBlank(value) || isToBeSkipped(value)) return null;
        if (!elevenProof.isValid(value))
            return createError(value, sourceRef, additionalSourceRef);
        return null;
    }

    protected boolean isToBeSkipped(String value) {
        // With skipValue null, nothing is skipped.
        return skipValue != null && skipValue.equalsIgnoreCase(value);
    }

    public void setSkipValue(String skipValue) {
        this.skipValue = skipValue;
    }
}
