/*
 * Birthdate validator that passes only when the birthdate lies strictly before the configured
 * reference, because check is -1.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

public class BirthdateBeforeValidator extends BirthdateValidator {

    
    public BirthdateBeforeValidator() {
        check = -1; 
    }
}
