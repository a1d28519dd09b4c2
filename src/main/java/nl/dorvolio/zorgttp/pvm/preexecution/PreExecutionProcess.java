package nl.dorvolio.zorgttp.pvm.preexecution;

/**
 * A check or step that runs before the processing.
 */
public interface PreExecutionProcess {

	/**
	 * @return null when the processing may go on, otherwise what to show to the user.
	 */
	ProcessResult execute();
}
