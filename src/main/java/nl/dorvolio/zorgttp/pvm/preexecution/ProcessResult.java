package nl.dorvolio.zorgttp.pvm.preexecution;

/**
 * Why a pre-execution process stops the run: a title and a message for the user.
 */
public class ProcessResult {
	/**
	 * PVMRunner hands the title and the message to showTechError as its message and cause.
	 */
	private String title;
	private String message;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
