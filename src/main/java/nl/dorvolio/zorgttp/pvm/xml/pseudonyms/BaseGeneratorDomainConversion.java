package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

/**
 * Wraps the value of a single field as pseudonym, or generates an empty pseudonym when the value is invalid.
 */
public abstract class BaseGeneratorDomainConversion implements PseudonymGenerator {

    protected String label;

    protected boolean mandatory = true;

    protected String prefix;

    protected String type;

    protected String drmlabel;

    /**
     * @see PseudonymGenerator#generate(PseudonimizationRecordContext)
     */
    @Override
    public String generate(final PseudonimizationRecordContext pc) {
        String value;

        // value is read only when the field is provided. A blank value counts as missing, whether
        // null, empty or whitespace.
        if (!pc.isValueProvided(label) || StringUtils.isBlank(value = pc.getValue(label))) {
            if (mandatory) {
                return generateEmptyPseudonym();
            } else {
                // An absent optional field yields no pseudonym at all rather than an empty one.
                return null;
            }
        }

        if (isValid(pc, value)) {
            // The value itself is wrapped without hashing. prefix and type are not used on this
            // path.
            return GeneratorFormat.wrap(drmlabel, value);
        } else {
            return generateEmptyPseudonym();
        }
    }

    /**
     * Checks if value conversion is allowed and valid
     *
     * @param pc
     * @param value
     * @return boolean
     */
    private boolean isValid(final PseudonimizationRecordContext pc, final String value) {
        // The context check uses no scope and runs before the subclass rule.
        if (!pc.isValueValid(label)) {
            return false;
        }
        return isValidValue(value);
    }

    /**
     * Validates value
     *
     * @param value
     * @return boolean
     */
    protected abstract boolean isValidValue(String value);

    /**
     * @return String An empty pseudonym
     */
    protected abstract String generateEmptyPseudonym();

    @Required
    public void setLabel(final String label) {
        this.label = label;
    }

    @Required
    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    @Required
    public void setType(final String type) {
        this.type = type;
    }

    public void setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setDrmlabel(final String drmlabel) {
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }
}
