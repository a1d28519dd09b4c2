package nl.dorvolio.zorgttp.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

/**
 * Checks an input file before it is processed.
 */
public interface FileValidator {

	/**
	 * @param file the input file.
	 * @return null when the file may be processed, otherwise the translation key of the message saying why not.
	 */
	String validate(File file) throws IOException, TechErrorException;
}
