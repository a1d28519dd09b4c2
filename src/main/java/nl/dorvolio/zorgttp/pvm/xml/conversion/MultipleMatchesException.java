/*
 * Checked exception for a directory scan that finds more than one candidate file.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class MultipleMatchesException extends Exception{

    public MultipleMatchesException(String message) {
        super(message);
    }

}
