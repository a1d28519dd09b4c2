/*
 * Birthdate validator that requires the birthdate to lie before the current time. check is -1, and
 * compareDates replaces the configured reference with the current time.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.Calendar;
import java.util.Date;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public class BirthdateBeforeSystemTimeValidator extends BirthdateValidator {
	public BirthdateBeforeSystemTimeValidator() {
		this.check = -1;
	}
	
	/**
	 * The reference argument is ignored; a fresh Calendar for the current time is taken on every
	 * call.
	 */
	@Override
	ValidationDescription compareDates(Date value, Calendar reference,
			int check, boolean inverse, String sourceRef,
			String additionalSourceRef) {
		return super.compareDates(value, Calendar.getInstance(),
				check, inverse, sourceRef, additionalSourceRef);
	}
}
