package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

/**
 * Checks presence per record through validate; single values are never checked.
 */
public class MandatoryFieldValidator extends SingleValueValidator {

    @Override
    protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
        // NOOP: we always ignore a single value
        return null;
    }

    /**
     * Treats the field as optional when applied to values not in the active list.
     * When applied let through only if the value is effectively provided.
     *
     * @param pc the PseudonimizationRecordContext providing the values
     * @return null if we don't apply; if we do apply we treat the field as mandatory, i.e.,
     * we check if it has been provided effectively
     */
    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // For record types this validator does not apply to, the field is optional.
        if (!apply(pc.getType()))
            return null;
        if (pc.isValueProvided(label))
            return null;
        // No value is passed to the error, because there is none to report.
        return createError(null, pc.getSourceRef(), pc.getAdditionalSourceRef());
    }

}
