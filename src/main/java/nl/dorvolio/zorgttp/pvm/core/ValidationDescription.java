/*
 * Immutable record of one validation error; every field is final and set once in the constructor.
 */
package nl.dorvolio.zorgttp.pvm.core;

/**
 * One validation error: its code, the field and the offending content, where it was found,
 * and whether it is fatal (nothing is sent).
 */
public class ValidationDescription {
	private final int code;
	private final String field;
	private final String errorMsg;
	private final String content;
	private final String sourceRef;
	private final boolean fatal;
	private final String additionalSourceRef;

	public ValidationDescription(int code, String field, String errorMsg, String content, String sourceRef,
			boolean fatal, String additionalSourceRef) {
		this.code = code;
		this.field = field;
		this.errorMsg = errorMsg;
		this.content = content;
		this.sourceRef = sourceRef;
		this.fatal = fatal;
		this.additionalSourceRef = additionalSourceRef;
	}

	public int getCode() {
		return code;
	}

	public String getField() {
		return field;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getContent() {
		return content;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public boolean isFatal() {
		return fatal;
	}

	public String getAdditionalSourceRef() {
		return additionalSourceRef;
	}

	@Override
	public String toString() {
		// Content and additionalSourceRef are left out. For example, code 12, field "dob", message
		// "invalid", sourceRef "3:5" and fatal give "12 dob invalid [3:5] fatal"; null parts print
		// as "null".
		return code + " " + field + " " + errorMsg + " [" + sourceRef + "]" + (fatal ? " fatal" : "");
	}
}
