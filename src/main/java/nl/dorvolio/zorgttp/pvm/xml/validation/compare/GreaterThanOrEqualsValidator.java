package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
 * The GreaterThanOrEquals validator checks whether the field is not less than the compare value.
 * 
 */
public class GreaterThanOrEqualsValidator extends CompareValidator {

    /**
     * Constructor.
     */
    public GreaterThanOrEqualsValidator() {
        // Negated NEGATIVE: fails only when the value is below the compare value.
        super(CompareValidator.CompareResult.NEGATIVE, true);
    }
}
