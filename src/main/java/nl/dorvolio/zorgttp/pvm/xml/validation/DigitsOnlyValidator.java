package nl.dorvolio.zorgttp.pvm.xml.validation;

/**
 * passes if we run a value that consist of digits or blanks only
 */
public class DigitsOnlyValidator extends RegExpValidator {
    public DigitsOnlyValidator() {
        // Digits are optional, so an empty or all-blank value also matches.
        this.pattern = "\\s*[0-9]*\\s*";
    }
}
