package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

/**
 * The EqualsValidator checks whether the field is equal to the compare value.
 * 
 */
public class EqualsValidator extends CompareValidator {

    /**
     * Constructor.
     */
    public EqualsValidator() {
        // Passes only when compareTo returns zero, with scale ignored.
        super(CompareValidator.CompareResult.EQUAL, false);
    }
}
