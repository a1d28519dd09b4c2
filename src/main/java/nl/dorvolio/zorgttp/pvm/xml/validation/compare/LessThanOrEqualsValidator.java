package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
 * The LessThanOrEquals validator checks whether the field is not greater than the compare value.
 * 
 *
 */
public class LessThanOrEqualsValidator extends CompareValidator {

    /**
     * Constructor.
     */
    public LessThanOrEqualsValidator() {
        // Negated POSITIVE: fails only when the value exceeds the compare value.
        super(CompareValidator.CompareResult.POSITIVE, true);
    }
}
