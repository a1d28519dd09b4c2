/*
 * Validates a record's built-in date-of-birth field against a reference date. validate skips
 * record types that apply rejects. When validation is needed and a non-blank birthdate is present,
 * it parses the birthdate through the record context and compares it with the reference. A failed
 * comparison yields an error, and so does an unparseable value when not lenient; either error
 * invalidates the field. Subclasses set the required comparison result through check.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

public class BirthdateValidator extends SingleValueValidator {

	protected Calendar reference;
	/**
	 * The Calendar.compareTo result that counts as valid: -1 for before, 0 for equal, 1 for after
	 * the reference; it stays 0 unless a subclass sets it.
	 */
	protected int check;
	/**
	 * Flips the outcome: check -1 with inverse true accepts dates on or after the reference.
	 */
	protected boolean inverse = false;
	protected boolean lenient = true;
	protected String reportingPattern = "dd-MM-yyyy";

	public BirthdateValidator() {
		// we don't allow others
		this.label = "built-in:dateOfBirth";
	}

	/**
	 * Final and throwing, so the date handling in validate is the only path through this
	 * validator.
	 */
	@Override
	final protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		throw new IllegalAccessError("We're not to be called!");
	}

	@Override
	public void setLabel(String label) {
		throw new IllegalAccessError("As BirthdateValidator I am limited to validating the built-in field labeled "+this.label);
	}

	protected Date valueAsDate(PseudonimizationRecordContext pc) {
		try {
			return pc.getBirthdateAsDate();
		} catch (ParseException e) {
			return null;
		}
	}

	protected boolean isValueProvided(PseudonimizationRecordContext pc) {
		return pc.isBirthdateProvided();
	}

	ValidationDescription compareDates(Date value, Calendar reference, int check,
			boolean inverse, String sourceRef, String additionalSourceRef) {
		Calendar c = Calendar.getInstance();
		c.setTime(value);
		// Compares down to the millisecond, so a birthdate equal to the reference gives 0 and
		// passes only when check is 0.
		boolean happy = c.compareTo(reference) == check;
		if (inverse) {	happy = !happy; }
		
		if (!happy) {
			// The error content is the date formatted with reportingPattern, for example
			// "01-01-1990" with the default pattern.
			return createError(new SimpleDateFormat(reportingPattern).format(value), sourceRef, additionalSourceRef);
		} else {
			return null;
		}
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		if (!apply(pc.getType())) { return null; }

		ValidationDescription result = null;
		if (validationNeeded(pc) && isValueProvided(pc) && ! isValueBlank(pc.getBirthdate())) {
			Date value = valueAsDate(pc);
			if (value != null) {
				// The reference must be set before this runs, except in a subclass that supplies
				// its own.
				result = compareDates(value, reference, check, inverse, pc.getSourceRef(), pc.getAdditionalSourceRef());
			} else if (!lenient) {
				result = createError(pc.getBirthdate(), pc.getSourceRef(), 
						pc.getAdditionalSourceRef());
			}
		}
		if (result != null) {
			invalidateValue(pc, label);
		}

		return result;
	}
	
	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}
	
	public void setReferenceAsDate(Date ref) {
		this.reference = Calendar.getInstance();
		this.reference.setTime(ref);
	}

	public void setReportingPattern(String reportingPattern) {
		this.reportingPattern = reportingPattern;
	}
	
	public void setReferenceAsString(String ref) {
		try {
			// Parsed with the current reportingPattern, so set the pattern before the reference.
			// On a parse failure the reference is cleared and an IllegalArgumentException is
			// thrown.
			this.setReferenceAsDate(new SimpleDateFormat(reportingPattern).parse(ref));
		} catch (ParseException e) {
			this.reference = null;
			throw new IllegalArgumentException(e);
		}
		
	}
	
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}
	
	
}
