/*
 * Chooses the file to process within a directory, throwing MultipleMatchesException when the
 * choice is ambiguous.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;

public interface TargetFileSelectionStrategy {

    File findTargetFile(File directory) throws MultipleMatchesException;
}
