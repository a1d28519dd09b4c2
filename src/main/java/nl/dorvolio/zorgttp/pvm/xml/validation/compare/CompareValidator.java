package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

import java.math.BigDecimal;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CompareValidator is a superclass for value comparing validators.
 * It is able to compare positive, negative and equal values.
 * 
 *
 */
public class CompareValidator extends SingleValueValidator {

    /**
     * Enum defining the possible compare results (positive, negative, equal).
     *
     */
    public enum CompareResult {
        /**
         * field value compared to compare value is a positive number
         */
        POSITIVE,
        /**
         * field value compared to compare value is 0
         */
        EQUAL,
        /**
         * field value compared to compare value is a negative number
         */
        NEGATIVE
    }

    private static Log log = LogFactory.getLog(CompareValidator.class);

    private BigDecimal compareValue;

    private boolean strict = false;

    private CompareResult compare_result;

    private boolean compare_neg;

    /**
     * Constructor.
     *
     * @param compare_result
     *            CompareResult of this validator
     * @param compare_neg
     *            true if the result needs to be negated, otherwise false
     */
    protected CompareValidator(final CompareResult compare_result, final boolean compare_neg) {
        this.compare_result = compare_result;
        this.compare_neg = compare_neg;
    }

    @Override
    protected ValidationDescription validateValue(final String value, final String sourceRef,
            final String additionalSourceRef) {
        // setCompareValue leaves this null when parsing fails. An unset or unparsable compare
        // value therefore surfaces here on first use instead of letting every value pass.
        if (this.compareValue == null) {
            throw new IllegalStateException("Configuration error: compareValue is empty");
        }

        // Blank input is accepted without any comparison.
        if (isValueBlank(value)) {
            return null;
        } else {
            try {
                Comparable<BigDecimal> cpValue = this.createComparableObject(value.trim());
                // compareTo ignores scale, so 1.0 and 1.00 compare as equal.
                int compare = cpValue.compareTo(this.compareValue);
                boolean result = false;

                // The sign of compare is matched against the expected result and then optionally
                // inverted. For greater-or-equal (NEGATIVE, negated) with compare value 10, input
                // 5 gives a negative compare, so result is true. Negated, it becomes false, and an
                // error is returned.
                if (this.compare_result == CompareResult.NEGATIVE && compare < 0) {
                    result = true;
                } else if (this.compare_result == CompareResult.EQUAL && compare == 0) {
                    result = true;
                } else if (this.compare_result == CompareResult.POSITIVE && compare > 0) {
                    result = true;
                }
                if (this.compare_neg) {
                    result = !result;
                }

                if (result) {
                    return null;
                } else {
                    return createError(value, sourceRef, additionalSourceRef);
                }
            } catch (NumberFormatException e) {
                // A value that cannot be parsed as a number fails only in strict mode.
                if (this.strict) {
                    return createError(value, sourceRef, additionalSourceRef);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Convert a String to a BigDecimal for comparments. This method assumes that the decimal place
     * is either a comma (,) or a decimal point (.).
     * 
     * @param value
     *            the value of the string to convert
     * @return a BigDecimal representing the string
     * @throws NumberFormatException
     *             if the given string could not be parsed correctly
     */
    protected BigDecimal createComparableObject(final String value) throws NumberFormatException {
        String normalized = value;
        // Comma as decimal separator: "-1.234,56" becomes "-1234.56". Any value with a single
        // comma after one to three digits lands here, so "1,234" becomes 1.234, not 1234.
        if (value.matches("[-+]?\\d{1,3}(\\.?\\d{3})*,\\d+")) {
            // The string is in the 12.345.678,90 or -1.234,56 format. We will
            // assume that the comma denotes the decimal separator, convert the
            // string to 12345678.90 or -1234.56.
            normalized = value.replaceAll("\\.", "");
            normalized = normalized.replaceFirst(",", ".");

        } else if (value.matches("[-+]?\\d{1,3}(\\,\\d{3})*(\\.\\d+)?")) {
            // The string is in the 12,345,678.90 or -1,234.56 format. We will
            // assume that the comma denotes no decimal separator and simply
            // remove all occurrences.
            normalized = value.replaceAll(",", "");

        }

        return new BigDecimal(normalized);
    }

    /**
     * Set the value to compare with.
     * 
     * @param compareValue
     *            the value to compare with
     * @throws NumberFormatException
     *             if the parameter could not be parsed
     */
    public void setCompareValue(final String compareValue) {
        try {
            this.compareValue = this.createComparableObject(compareValue.trim());
        } catch (NumberFormatException e) {
            // Clearing on failure means a rejected value never leaves an older compare value in
            // effect.
            this.compareValue = null;
            throw e;
        }
    }

    /**
     * Set the rightside value. Use {@link #setCompareValue(String)} instead.
     * 
     * @param compareValue
     *            the new rightside value
     */
    public void setRigthSideValue(final String compareValue) {
        log.warn("Depricated usage: the \"rightside\" property. This property has been replaced by \"compareValue\".");
        this.setCompareValue(compareValue);
    }

    /**
     * Set the strictness of this error. If the strict value is set to true, an error will be given
     * if a parse exception occurs, otherwise no error will be returned.
     * 
     * This will be false by default.
     * 
     * @param strict
     *            the new strict value
     */
    public void setStrict(final boolean strict) {
        this.strict = strict;
    }

}
