/*
 * Reformats a date text from one pattern into another and serves as a band definition, by default
 * turning a date into its ISO week. Parsing builds a java.time formatter from the parse pattern in
 * lenient or strict style. Output uses either the builtin ISO week formatter or an ordinary
 * pattern. Blank input yields inCaseOfBlank and any exception yields inCaseOfError, both empty by
 * default. The instance methods pass the configured fields to the static convertDate.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;

import org.apache.commons.lang3.StringUtils;

public class StringDateConverter implements ValueToBandReplacer.BandDefinition {
		public static final String FORMAT_YYYY_W_ISO_WEEK = "builtin:yyyyWww";
    /**
     * Accepts a date alone or a date with a time after an optional space or 'T', so "2021-03-07"
     * and "2021-03-07 14:05:30" both parse.
     */
    private String parseFormat =
        "yyyy-M-d[' ']['T'][H:m[:s]]";    //yyyy-MM-dd HH:mm:ss or yyyy-MM-dd

    private String format = FORMAT_YYYY_W_ISO_WEEK;

    private String inCaseOfBlank="";
    private String inCaseOfError="";

    /**
     * When true, both parsing and resolving are lenient, so "2021-13-01" rolls over to January
     * 2022. In strict mode, "2021-02-30" fails and yields inCaseOfError.
     */
    boolean lenient = true;

    public String convert(String dateString) {
        return convert(dateString, parseFormat, format);
    }

    public String convert(String dateString, String parseFormat) {
        return convert(dateString, parseFormat, format);
    }

    public String convert(
            String dateString,
            String parseFormat,
            String format) {
        return convertDate(dateString, parseFormat, format, lenient, inCaseOfBlank, inCaseOfError);
    }

    public static String convertDate(String dateString, String parseFormat,
        String format) {
        return convertDate(dateString, parseFormat, format, "", "");
    }

	public static String convertDate(String dateString, String parseFormat,
                              String format, String inCaseOfBlank,
                              String inCaseOfError) {
        return convertDate(dateString, parseFormat, format, true, inCaseOfBlank, inCaseOfError);
	}

    public static String convertDate(String dateString, String parseFormat,
                              String format, boolean lenient, String inCaseOfBlank,
                              String inCaseOfError) {
        if (StringUtils.isBlank(dateString)) {
            return inCaseOfBlank;
        }

        try {
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            if(lenient) {
                builder.parseLenient();
            } else {
                builder.parseStrict();
            }
            builder.appendPattern(parseFormat);
            // a year-of-era (yyyy) without an era resolves in the strict style only with the current era
            builder.parseDefaulting(ChronoField.ERA, 1);

            DateTimeFormatter parser =
                builder.toFormatter().withResolverStyle(
                    lenient? ResolverStyle.LENIENT: ResolverStyle.STRICT);

    		// Only the exact builtin key selects the ISO week formatter. Any other string is read
    		// as a DateTimeFormatter pattern, and an invalid pattern throws inside the try, so it
    		// also ends in inCaseOfError.
    		DateTimeFormatter formatter =
                FORMAT_YYYY_W_ISO_WEEK.equals(format)? createISO_WEEK():
                    DateTimeFormatter.ofPattern(format);

            // The input is trimmed before parsing. For example, with the default patterns
            // "2021-01-03" formats as "2020W53", because that Sunday still belongs to week 53 of
            // the week-based year 2020.
            return formatter.format(parser.parse(dateString.trim()));

        } catch (Exception e) {
            //swallowing makes correctness of formats difficult to verify.
            return inCaseOfError;
        }
    }


    /**
     * Formatter for the ISO week-based year followed by 'W' and the two digit week.
     */
    public static DateTimeFormatter createISO_WEEK() {

    	// The week-based year takes at least four digits and gets a sign only beyond four, then a
    	// literal W, then a two-digit week. For example, 2021-03-07 gives "2021W09".
    	return new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendValue(IsoFields.WEEK_BASED_YEAR, 4, 10, SignStyle.EXCEEDS_PAD)
            .appendLiteral("W")
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
            .toFormatter().withChronology(IsoChronology.INSTANCE).withResolverStyle(ResolverStyle.STRICT);
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setInCaseOfBlank(String inCaseOfBlank) {
        this.inCaseOfBlank = inCaseOfBlank;
    }

    public void setInCaseOfError(String inCaseOfError) {
        this.inCaseOfError = inCaseOfError;
    }

    public void setParseFormat(String parseFormat) {
        this.parseFormat = parseFormat;
    }

    public void setFormat(String format) {
        this.format = format;
    }

	@Override
	public String convertValueToBand(String value, String pattern, String unit) {
		// A blank pattern falls back to the configured parseFormat, and the unit is not used.
		return convert(value,StringUtils.isBlank(pattern) ? parseFormat : pattern, format);
	}


}
