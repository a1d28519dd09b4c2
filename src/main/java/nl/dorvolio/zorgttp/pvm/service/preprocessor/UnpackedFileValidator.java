package nl.dorvolio.zorgttp.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

/**
 * Checks the files of a zip delivery once they are unpacked.
 */
public interface UnpackedFileValidator {

	/**
	 * @param packedZip the zip as delivered.
	 * @param unpackedDir the directory the zip was unpacked into.
	 * @return null when the content may be processed, otherwise the message saying what is wrong.
	 */
	String validate(File packedZip, File unpackedDir) throws IOException, TechErrorException;
}
