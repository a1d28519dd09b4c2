/*
 * Maps a numeric string to a band label using ascending class boundaries. Values below the first
 * boundary get the lessThan prefix, values at or above the last get the greaterOrEqual prefix, and
 * values in between get "lower-upper" of the interval that holds them. Parsing uses a NumberFormat
 * built from the optional pattern and locale, and a value that can't be parsed yields null.
 * Subclasses set their own boundaries and may override the three format hooks.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

abstract class BandDefinitionDouble implements ValueToBandReplacer.BandDefinition {
	private static final Logger LOGGER = Logger
			.getLogger(BandDefinitionDouble.class);
	/**
	 * Must be ascending and non-empty; an empty array fails with ArrayIndexOutOfBoundsException at
	 * the first lookup.
	 */
	private double[] classBoundaries = { 18.5, 25, 30, 35, 40 };
	private String lessThan = "<";
	private String greaterOrEqual = ">=";
	/**
	 * US locale means '.' is the decimal separator; null falls back to the JVM default locale.
	 */
	private Locale locale = Locale.US;

	@Override
	public String convertValueToBand(String value, String pattern, String unit) {
		try {
			double v = parseAndconvert(value, pattern, unit);
			final int N = classBoundaries.length;
			// With the defaults, 17 gives "<18.5".
			if (v < classBoundaries[0])
				return formatLeast(lessThan, classBoundaries[0]);

			if (v >= classBoundaries[N - 1])
				return formatGreatest(greaterOrEqual, classBoundaries[N - 1]);

			// Trace for 31 with defaults: 31>=25 moves to index 1, 31>=30 moves to index 2, 31>=35
			// stops, giving "30.0-35.0".
			int index = 0;
			while (v >= classBoundaries[index + 1])
				// lower class boundary is inclusive, upper is exclusive. Last
				// boundary belongs to 'greaterOrEqual', will never be increased
				// beyond N-2 regardless of user input
				index++;

			return format(classBoundaries[index], classBoundaries[index + 1]);

		} catch (ParseException e) {
			// fall through
		}
		// Callers must handle null, which means the value could not be parsed.
		return null;
	}

	protected String formatLeast(String lessThan, double threshold) {
		return lessThan + threshold;
	}

	protected String format(double lowerInclusive, double upperExclusive) {
		return "" + lowerInclusive + '-' + upperExclusive;
	}

	protected String formatGreatest(String greaterOrEqual, double threshold) {
		return greaterOrEqual + threshold;
	}

	protected double parseAndconvert(String value, String pattern, String unit)
			throws ParseException {
		NumberFormat nf;
		if (StringUtils.isBlank(pattern)) {
			if (locale == null) {
				nf = NumberFormat.getInstance();
				LOGGER.debug("Default numeric parsing.");
			} else {
				nf = NumberFormat.getInstance(locale);
			}
		} else {
			if (locale == null) {
				nf = new DecimalFormat(pattern);
				LOGGER.debug("Numeric parsing with " + pattern);
			} else {
				nf = new DecimalFormat(pattern, new DecimalFormatSymbols(
						locale));
			}
		}
		if (!StringUtils.isBlank(unit)) {
			// TODO currently unimplemented
			LOGGER.debug("Ignoring unit '" + unit + "'");
		}
		// NumberFormat.parse reads a leading number and ignores trailing text, so "22 kg" parses
		// as 22; it throws ParseException only when no number starts the string.
		final Number numericValue = nf.parse(value);

		return numericValue.doubleValue();
	}

	public void setLessThan(String lessThan) {
		this.lessThan = lessThan;
	}

	public void setGreaterOrEqual(String greaterOrEqual) {
		this.greaterOrEqual = greaterOrEqual;
	}

	/**
	 * Copies the input before sorting, so the caller's array keeps its order.
	 */
	public void setBMIClasses(double[] bmiClasses) {
		if (bmiClasses == null)
			throw new NullPointerException();
		if (bmiClasses.length < 1)
			throw new IllegalArgumentException("Need at least one age.");

		final double[] sorted = new double[bmiClasses.length];
		System.arraycopy(bmiClasses, 0, sorted, 0, bmiClasses.length);

		Arrays.sort(sorted);
		setClassBoundaries(sorted);
	}

	/**
	 * Stored as given, without copying or sorting, so callers must pass ascending values.
	 */
	protected void setClassBoundaries(double[] boundaries) {
		classBoundaries = boundaries;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
