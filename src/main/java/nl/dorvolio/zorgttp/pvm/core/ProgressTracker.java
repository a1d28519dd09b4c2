package nl.dorvolio.zorgttp.pvm.core;

/**
 * The progress of a run as shown to the user: a message and, when deterministic, a progress
 * between 0 and the maximum progress; when not deterministic the display only shows it is busy.
 */
public interface ProgressTracker {

	void setDeterministic(boolean deterministic);

	boolean isDeterministic();

	void setMessage(String message);

	/**
	 * Counts only while deterministic. For example, with a maximum of 200, a progress of 50 shows
	 * a quarter done.
	 */
	void setMaxProgress(int maxProgress);

	int getMaxProgress();

	void setProgress(int progress);

	/**
	 * Marks the run as finished, unless finishing is not allowed at this moment.
	 */
	void setFinished(boolean finished);

	/**
	 * While false, {@link #setFinished(boolean)} has no effect: a wrapping processor runs nested
	 * processors and finishes itself.
	 */
	void setFinishingAllowed(boolean finishingAllowed);
}
