package nl.dorvolio.zorgttp.pvm.service.configvalidator;

/**
 * The configuration of a route is not complete.
 */
public class ConfigValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is attached.
	 */
	public ConfigValidationException(String message) {
		super(message);
	}
}
