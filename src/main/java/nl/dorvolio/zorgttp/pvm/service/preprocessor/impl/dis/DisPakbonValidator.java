package nl.dorvolio.zorgttp.pvm.service.preprocessor.impl.dis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.UnpackedFileValidator;

/**
 * Base of the checks on an unpacked DIS delivery, a zip holding the pakbon (<code>pakbon.txt</code>) beside the
 * patient data. Keeps the validation error the check found, to be reported once the records are processed.
 */
public abstract class DisPakbonValidator implements UnpackedFileValidator {

	public static final String PAKBON_FILE_NAME = "pakbon.txt";

	/**
	 * Volatile, so a value set on one thread is seen by another thread that reads it later. It is
	 * null until set.
	 */
	private volatile ValidationDescription validationError;

	/**
	 * @return a reader of <code>pakbon.txt</code> in the unpacked delivery.
	 */
	protected BufferedReader createPakbonReader(File unpackedDir) throws IOException {
		// Read as ISO-8859-1, so every byte maps to a character and malformed input cannot occur.
		// A missing pakbon.txt throws NoSuchFileException.
		return Files.newBufferedReader(new File(unpackedDir, PAKBON_FILE_NAME).toPath(), StandardCharsets.ISO_8859_1);
	}

	public ValidationDescription getValidationError() {
		return validationError;
	}

	public void setValidationError(ValidationDescription validationError) {
		this.validationError = validationError;
	}
}
