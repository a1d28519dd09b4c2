package nl.dorvolio.zorgttp.pvm;

/**
 * What the processing shows to, and asks of, the user: console, Swing window or nothing.
 */
public interface DisplayController {

	/**
	 * @return true when the packed result may be sent to the ZorgTTP.
	 */
	boolean confirmSend(ProcessingResult result);

	/**
	 * @return the exit code of a run where the user declined to send.
	 */
	int getExitCodeOnAbort();

	/**
	 * Used when a pre-execution process stops the run: message is the title and cause is the
	 * detail.
	 */
	void showTechError(String message, String cause);
}
