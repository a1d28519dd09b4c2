package nl.dorvolio.zorgttp.pvm;

/**
 * A technical error, as opposed to a validation error: the run can not go on.
 */
public class TechErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public TechErrorException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the log shows the underlying failure.
	 */
	public TechErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
