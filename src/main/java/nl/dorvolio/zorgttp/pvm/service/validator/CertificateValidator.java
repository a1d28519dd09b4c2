package nl.dorvolio.zorgttp.pvm.service.validator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Checks the user's certificate.
 */
public interface CertificateValidator {

	/**
	 * Checks the certificate in a key store file and keeps the outcome.
	 *
	 * @return the error found, or null
	 */
	ValidationDescription validate(String certificatePath, String password);

	/**
	 * @return the error found by the last {@link #validate(String, String)}, or null
	 */
	ValidationDescription getValidationError();
}
