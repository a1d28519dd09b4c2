package nl.dorvolio.zorgttp.pvm.core;

import java.io.Serializable;

/**
 * Makes the validation descriptions of the validators.
 */
public interface ValidationDescriptionFactory extends Serializable {

	/**
	 * Arguments are in the order of the ValidationDescription constructor.
	 */
	ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef,
			boolean fatal, String additionalSourceRef);
}
