package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
 * The GreaterThanValidator checks whether the field is greater than the comparevalue.
 * 
 */
public class GreaterThanValidator extends CompareValidator {

    /**
     * Constructor.
     */
    public GreaterThanValidator() {
        // Passes only when the value is strictly above the compare value.
        super(CompareResult.POSITIVE, false);
    }
}
