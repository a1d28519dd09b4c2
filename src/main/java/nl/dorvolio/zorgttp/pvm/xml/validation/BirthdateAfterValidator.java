/*
 * Birthdate validator that passes only when the birthdate lies after the configured reference,
 * because check is 1.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

public class BirthdateAfterValidator extends BirthdateValidator {

    
    public BirthdateAfterValidator() {
        check = 1; 
    }
}
