/*
 * Passes a date through unchanged when it parses strictly with the given SimpleDateFormat pattern
 * and its year lies in range. Otherwise it masks the date to empty strings. The time is kept
 * beside the date only when one is given.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ValidDatesPassThrough implements MaskDateTime.MaskingOption {

	int lowerBound = 1900;

	@Override
	public MaskDateTime.MaskedDateTime mask(String date, String pattern, String time, String seed) {
		String  dateText = date;
		try {
			final SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			fmt.setLenient(false);
			// Only the trimmed text is parsed, but the untrimmed original is returned. A null date
			// fails here and is masked to empty.
			final Date parsed = fmt.parse(dateText.trim());
			rangeCheck(parsed);
		} catch (final Exception e) {
			return new MaskDateTime.MaskedDateTime("", "");
		}
		if (time != null) {
			return new MaskDateTime.MaskedDateTime(dateText, time);
		}
		return new MaskDateTime.MaskedDateTime(dateText);
	}

	/**
	 * The accepted years run from lowerBound to the current year inclusive. With 1900, both 1899
	 * and next year fail. A negative bound skips both checks.
	 */
	private void rangeCheck( Date date ) throws IllegalArgumentException {
		if ( lowerBound < 0 ) {
			return;
		}
		final Calendar cal = GregorianCalendar.getInstance();
		final int currentYear = cal.get(Calendar.YEAR);
		cal.setTime(date);
		final int year = cal.get( Calendar.YEAR );
		if (year > currentYear) {
			throw new IllegalArgumentException("Future date: " + year + " > " + currentYear);
		}
		if (year < lowerBound) {
			throw new IllegalArgumentException("Too early date: " + year + " < " + lowerBound);
		}
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}
}
