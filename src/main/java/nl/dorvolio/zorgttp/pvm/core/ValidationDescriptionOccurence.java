package nl.dorvolio.zorgttp.pvm.core;

/**
 * How often errors of one code occurred, with the first of them as example.
 */
public class ValidationDescriptionOccurence {
	private final ValidationDescription description;
	/**
	 * Starts at 0, so the first increment makes it 1. It is not synchronized; callers guard it.
	 */
	private long occurence;

	public ValidationDescriptionOccurence(ValidationDescription description) {
		this.description = description;
	}

	public ValidationDescription getDescription() {
		return description;
	}

	public long getOccurence() {
		return occurence;
	}

	public void increment() {
		occurence++;
	}
}
