package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.xml.std.AbstractDateValidator;

/**
 * Compares dates against a maximum date.
 */
public class MaxDateValidator extends AbstractDateValidator {
    /**
     * maxDate becomes the reference date that compare measures each given date against.
     */
    public MaxDateValidator(String maxDate) {
        super(maxDate);
    }

    // BEFORE and EQUAL both count as older
    public boolean isOlder(String comparedDateString) {
        DateCompareResult result = compare(comparedDateString);
        // Any other result makes isOlder false.
        return result.equals(DateCompareResult.BEFORE) || result.equals(DateCompareResult.EQUAL);
    }

}
