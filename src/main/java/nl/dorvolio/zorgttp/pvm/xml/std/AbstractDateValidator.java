/*
 * Holds a reference day parsed from a yyyyMMdd string and classifies other yyyyMMdd strings as
 * after, before or equal to it. Text that fails to parse, in the constructor or in compare, is
 * rethrown as an unchecked RuntimeException.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDateValidator {
	protected Date date;
	protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PATTERN);
	/**
	 * PATTERN is a compile-time constant, so the formatter initializer above can use it even
	 * though it is declared earlier.
	 */
	protected static final String PATTERN = "yyyyMMdd";

	public AbstractDateValidator(String date) {
		try {
			this.date = simpleDateFormat.parse(date);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	protected DateCompareResult compare(String comparedDateString) {
		Date comparedDate = null;
		try {
			comparedDate = simpleDateFormat.parse(comparedDateString);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		// Both strings are parsed by the same formatter to the start of their day, so EQUAL means
		// the same calendar day.
		if (comparedDate.after(date)) {
			return DateCompareResult.AFTER;
		} else if (comparedDate.before(date)) {
			return DateCompareResult.BEFORE;
		}
		return DateCompareResult.EQUAL;
	}
	
	protected enum DateCompareResult {
		AFTER, BEFORE, EQUAL;
	}

}
