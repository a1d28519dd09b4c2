/*
 * Default factory: each call passes its arguments unchanged to the ValidationDescription
 * constructor and returns a new object.
 */
package nl.dorvolio.zorgttp.pvm.core;

public class ValidationDescriptionFactoryImpl implements ValidationDescriptionFactory {
	private static final long serialVersionUID = 1L;

	@Override
	public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef,
			boolean fatal, String additionalSourceRef) {
		return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
	}
}
