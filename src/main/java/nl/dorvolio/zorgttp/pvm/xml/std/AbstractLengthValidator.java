package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * 
 * An extension of the {@link SingleValueValidator} that checks the length of a given value. 
 *  - lenient: empty strings are not validated 
 *  - trimmed: any trimming of the contents will be done before validation, not affecting the original content in any way.
 * 
 */
public abstract class AbstractLengthValidator extends SingleValueValidator {

	boolean trimmed = true;
	boolean lenient = true;

	protected String getOptionallyTrimmedValue(String value) {
		return (trimmed && value != null) ? value.trim() : value;
	}

	@Override
	protected ValidationDescription validateValue(String value, String srcRef, String addSrcRef) {
		// Blankness is checked on the untrimmed value. When lenient, a blank value passes (null);
		// otherwise the error carries the original value.
		if (this.isValueBlank(value)) return lenient ? null : createError(value, srcRef, addSrcRef);
		// Subclasses only receive non-blank values, trimmed first when trimmed is set (the
		// default).
		return validateNonBlankValue(getOptionallyTrimmedValue(value), srcRef, addSrcRef);
	}
	
	protected abstract ValidationDescription validateNonBlankValue(String value, String srcRef, String addSrcRef);

	public void setTrimmed(boolean trimmed) {
		this.trimmed = trimmed;
	}
	
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}
	
}
