/*
 * Checked exception carrying only a message, which callers must declare or catch.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class ZipfileMissingTargetFileException extends Exception {
    public ZipfileMissingTargetFileException(final String message) {
        super(message);
    }
}
