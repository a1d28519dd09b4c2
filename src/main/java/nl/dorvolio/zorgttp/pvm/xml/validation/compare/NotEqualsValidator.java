package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
 * The NotEqualsValidator checks whether the field is not equal to the comparevalue.
 * 
 */
public class NotEqualsValidator extends CompareValidator {

    /**
     * Constructor.
     */
    public NotEqualsValidator() {
        // Negated EQUAL: fails only when both values compare as numerically equal.
        super(CompareValidator.CompareResult.EQUAL, true);
    }
}
