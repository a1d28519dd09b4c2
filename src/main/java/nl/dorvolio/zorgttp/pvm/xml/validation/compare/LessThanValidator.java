package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
 * The LessThanValidator checks whether the field is less than the comparevalue.
 * 
 */
public class LessThanValidator extends CompareValidator {

    /**
     * Constructor.
     */
    public LessThanValidator() {
        // Passes only when the value is strictly below the compare value.
        super(CompareValidator.CompareResult.NEGATIVE, false);
    }
}
