package nl.dorvolio.zorgttp.pvm.xml.validation.dis;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionDateValidator extends SingleValueValidator {

	private static final String DATE_FORMAT = "yyyyMMdd";
	/*
	 * subscriptionDate : JJJJMM
	 */
	private static final String DATE_VALID_PATTERN = "(19|2\\d)\\d{2}(01|02|03|04|05|06|07|08|09|10|11|12)";
	private static final Pattern pattern;
	/**
	 * SimpleDateFormat keeps parse state and must not be shared between threads.
	 */
	private static final ThreadLocal<DateFormat> dateFormatKeeper;
	static {
		// Accepts six digits, yyyyMM, with years 1900 to 2999 and months 01 to 12. For example,
		// 202403.
		pattern = Pattern.compile(DATE_VALID_PATTERN);
		dateFormatKeeper = new ThreadLocal<DateFormat>() {
			protected DateFormat initialValue() {
				return new SimpleDateFormat(DATE_FORMAT);
			};
		};
	}

	@Override
	protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		if (StringUtils.isBlank(value)) { // null, "", whitespace (spaces, tabs and new lines) only
			if (StringUtils.length(value) > 6) { // some non printable chars e.g. \n, tab, etc.
				return createError(value, sourceRef, additionalSourceRef);
			}
			return null;
		}
		Matcher matcher = pattern.matcher(value);
		if (!matcher.matches()) {
			return createError(value, sourceRef, additionalSourceRef);
		}

		DateFormat dateFormat = dateFormatKeeper.get(); // one format per thread
		Date valueDate;
		try {
			// the value has no day part, parse it as the first of the month
			valueDate = dateFormat.parse(value + "01");
		} catch (ParseException e) {
			return createError(value, sourceRef, additionalSourceRef);
		}
		Date now = new Date();
		// The value is parsed as the first day of its month, so the current month passes. Any
		// later month fails.
		if (valueDate.after(now)) {
			return createError(value, sourceRef, additionalSourceRef);
		}
		return null;
	}
}
