/*
 * Turns a date string into a week number. It parses the string with a DateTimeFormatter pattern
 * into a LocalDate and reads a configurable temporal field, by default the ISO week of the
 * week-based year. The string-returning variants swallow any runtime failure and return an empty
 * string. mask uses that variant, so a date that can't be parsed masks to an empty week value.
 */
package nl.welmeno.zorgttp.pvm.xml.conversion;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalField;
import java.time.temporal.UnsupportedTemporalTypeException;

import nl.welmeno.zorgttp.pvm.xml.route.iqvia.MaskDateTime;

public class WeekNumberCalculator implements MaskDateTime.MaskingOption {
	/**
	 * Replaceable through setWeekFields; any field LocalDate supports works. With the default,
	 * "1-1-2021" yields 53, because that Friday still belongs to the last ISO week of 2020.
	 */
	private TemporalField week = IsoFields.WEEK_OF_WEEK_BASED_YEAR;
	private String pattern = "d-M-yyyy";

	public String weekNumberAsString(String dateAsString, String pattern) {
		try {
			return String.valueOf(compute(dateAsString, pattern));
		} catch (RuntimeException rte) {
			// fall through
		}
		// Reached when parsing fails or the field is unsupported, e.g. "2020-01-05" against the
		// default "d-M-yyyy" pattern.
		return "";
	}

	public String weekNumberAsString(String dateAsString) {
		return weekNumberAsString(dateAsString, this.pattern);

	}

	public int compute(String dateAsString) {
		return compute(dateAsString, this.pattern);

	}

	public int compute(String dateAsString, final String pattern)
			throws ArithmeticException, DateTimeException,
			DateTimeParseException {
		// LocalDate.from throws DateTimeException when the pattern does not give a full date, e.g.
		// a pattern with only month and year.
		return compute(
				LocalDate.from(DateTimeFormatter.ofPattern(pattern).parse(
						dateAsString)), this.week);
	}

	private int compute(LocalDate d, TemporalField f)
			throws ArithmeticException, DateTimeException,
			UnsupportedTemporalTypeException {
		return d.get(f);
	}

	public void setWeekFields(TemporalField weekField) {
		this.week = weekField;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public MaskDateTime.MaskedDateTime mask(String date, String pattern, String time,
			String seed) {
		// The pattern argument overrides the stored pattern; time and seed are not used, and the
		// first part of the result is always empty.
		return new MaskDateTime.MaskedDateTime("", weekNumberAsString(date, pattern));
	}

}
