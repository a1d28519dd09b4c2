package nl.dorvolio.zorgttp.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

/**
 * Checks an input file before it is processed.
 */
public interface FileValidator {

	/**
	 * @return null when the file may be processed, otherwise the key of the message that says why not
	 */
	String validate(File file) throws IOException, TechErrorException;
}
