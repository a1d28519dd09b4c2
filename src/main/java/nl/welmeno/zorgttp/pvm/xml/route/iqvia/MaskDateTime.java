/*
 * Rewrites the date attribute of "maskedDateTime" elements through a pluggable MaskingOption.
 * DateOffset is the default, moving the date forward by a number of days derived from a seed.
 * SimpleTimeRemoval instead cuts off the time part. Attribute values come from the element, with
 * defaults for pattern, seed and ignore. An element marked ignore="true" keeps its attributes as
 * they are.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

import org.apache.commons.lang3.StringUtils;

public class MaskDateTime extends AbstractAttributeReplacer {
	public static final String UNSPECIFIED_PATTERN_DEFAULT = "yyyy-MM-dd HH:mm";

	private String defaultPattern = UNSPECIFIED_PATTERN_DEFAULT;

	/**
	 * Used whenever an element has no seed attribute, so all such dates share one offset.
	 */
	private String defaultSeed = "qoIbXgnw_GvQEYTt901sjeV_81c";

	private QName dateAttribute = new QName("date");
	private QName timestampAttribute = new QName("timestamp");
	private QName patternAttribute = new QName("pattern");
	private QName seedAttribute = new QName("seed");
	private QName sequenceAttribute =new QName("sequence");
	private QName ignoreAttribute = new QName("ignore");

	private MaskingOption maskingImplementation = new DateOffset();

	public MaskDateTime() {
		super();
		setElementSelector("maskedDateTime");
		drop.add(timestampAttribute);
		drop.add(seedAttribute);
	}

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> in) {
		// A missing date attribute yields a null date; DateOffset then fails to parse it and
		// returns "".
		MaskedDateTime m = mask(
				attributeValue(in, dateAttribute),
				attributeValue(in, ignoreAttribute, "false"),
				attributeValue(in, patternAttribute, defaultPattern),
				attributeValue(in, timestampAttribute),
				attributeValue(in, seedAttribute, defaultSeed));

		Collection<Attribute> out = new ArrayList<>(5);
		// A null result means the element was marked ignored, so the incoming attributes are
		// returned as they are.
		if (m == null) {
			out = in;
		}
		else {
			for (Attribute a : in) {
				if (a.getName().equals(dateAttribute)) {
					out.add(createAttribute(dateAttribute, m.getDate()));
				}
				else {
					out.add(a);
				}
			}
			// Neither implementation shown here sets a sequence, so only a custom MaskingOption
			// adds this attribute.
			if (m.getSequence() != null) {
				out.add(createAttribute(sequenceAttribute, m.getSequence()));
			}
		}
		return out;
	}

	public MaskedDateTime mask(String date, String ignore, String pattern, String time, String seed) {
		if (ignoreThisElement(ignore)) {
			return null;
		}
		return maskingImplementation.mask(date, pattern, time, seed);
	}

	private String attributeValue(Collection<Attribute> l, QName name) {
		return attributeValue(l, name, null);
	}

	private String attributeValue(Collection<Attribute> l, QName name, String defaultValue) {
		for (Attribute a : l) {
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return defaultValue;
	}

	private boolean ignoreThisElement(String ignore) {
		// Boolean.valueOf is case-insensitive and false for null or any other text, so only "true"
		// in any letter case skips masking.
		return Boolean.valueOf(ignore);
	}

	public static interface MaskingOption {
		MaskedDateTime mask(String date, String pattern, String time, String seed);
	}

	public static class SimpleTimeRemoval implements MaskingOption {
		@Override
		public MaskedDateTime mask(String date, String pattern /*ignored*/, String time /*ignored*/, String seed /*ignored*/) {
			String d = date;
			if (d != null && d.length() >= 8) {
				// Removes from the first run of digits followed by a colon, with one optional
				// space before it, to the end. For example "<date> 14:05" loses " 14:05". Values
				// shorter than 8 characters and null are returned unchanged.
				d = d.replaceFirst(" ?\\d+:.*", "");
			}
			return new MaskedDateTime(d);
		}
	}

	public static class DateOffset implements MaskingOption {
		private int offsetMin = 10;
		private int offsetMax = 25;
		private String salt = "oxoX";
		private boolean lenient = false;
		private Formulas formulas = new Formulas();

        public DateOffset() {
        }

        public DateOffset(int min, int max) {
        	this();
        	setOffsetMax(max);
        	setOffsetMin(min);
        }

        /**
         * The hash of salt, seed and reversed salt is reduced modulo (max - min). The remainder
         * keeps the hash's sign, so abs folds it into 0..(max - min - 1). With the defaults, a
         * remainder of -7 gives offset 10 + 7 = 17, and the range is 10 to 24 days. The same seed
         * always gives the same offset. offsetMax must differ from offsetMin, since equal values
         * divide by zero.
         */
        int computeOffset(String seed) {
			try {
				BigInteger mod = new BigInteger(
						formulas.sha3(
							(salt + seed + StringUtils.reverse(salt)).getBytes("UTF-16"))
						).divideAndRemainder(BigInteger.valueOf(offsetMax - offsetMin))[1];
				return offsetMin + Math.abs(mod.intValue());
			}
			catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public MaskedDateTime mask(String date, String pattern, String time /* Ignored */, String seed) {
			String d = date;
		    try {
				SimpleDateFormat fmt = new SimpleDateFormat(pattern);
				// Strict parsing rejects out-of-range fields such as a minute of 75, which then
				// ends in the empty result below.
				fmt.setLenient(lenient);
				Date in = fmt.parse(d);
				Calendar cal = Calendar.getInstance();
				cal.setTime(in);
				// Adding days through Calendar rolls over months and years. For example, an offset
				// of 17 moves a date 17 calendar days ahead while the time of day stays the same.
				cal.add(Calendar.DATE, computeOffset(seed));
				// The result is written back in the same pattern. Text after the part the pattern
				// parses is not kept.
				d = fmt.format(cal.getTime());
			}
			catch (Exception e) {
				// a date that cannot be shifted is left out, not passed on unmasked
				d = "";
			}
			return new MaskedDateTime(d);
		}

		public void setLenient(boolean lenient) {
			this.lenient = lenient;
		}

		public void setOffsetMax(int offsetMax) {
			this.offsetMax = offsetMax;
		}

		public void setOffsetMin(int offsetMin) {
			this.offsetMin = offsetMin;
		}

		public void setSalt(String salt) {
			this.salt = salt;
		}
	}

	public static class MaskedDateTime {
		private String date = "";
		private String sequence = null;

		public MaskedDateTime(String date) {
			this.date = date;
		}

		public MaskedDateTime(String date, String sequence) {
			this.date = date;
			this.sequence = sequence;
		}

		public String getDate() {
			return date;
		}

		public String getSequence() {
			return sequence;
		}
	}

	public void setDefaultPattern(String defaultPattern) {
		this.defaultPattern = defaultPattern;
	}

	public void setDefaultSeed(String defaultSeed) {
		this.defaultSeed = defaultSeed;
	}

	public void setMaskingImplementation(MaskingOption maskingImplementation) {
		this.maskingImplementation = maskingImplementation;
	}
}
