/*
 * Rewrites the attributes of bandedValue elements by parsing the numeric value attribute, rounding
 * it down to a band with a pluggable BandDefinition, and writing the result back as a band
 * attribute such as "70-80". computeNewAttributes reads value, ignore, pattern and unit, sends
 * them through convertValueToBand to the converter, and then replaces any existing band attribute
 * with the result. A null result leaves the attributes untouched, while a blank value yields an
 * empty band. The parsing locale is static, so setLocale on one instance changes it for all
 * instances.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

import org.apache.commons.lang3.StringUtils;

public class ValueToBandReplacer extends AbstractAttributeReplacer {

	private String defaultPattern = "#";

	private QName valueAttribute = new QName("value");
	private QName bandAttribute = new QName("band");
	private QName patternAttribute = new QName("pattern");
	private QName unitAttribute = new QName("unit");
	private QName ignoreAttribute = new QName("ignore");

	/**
	 * Default bands are ten wide, with no lower or upper limit.
	 */
	private BandDefinition converter = new RoundDown(10);

	public ValueToBandReplacer() {
		setElementSelector("bandedValue");
		drop.add(valueAttribute);
	}

	private static Locale locale = Locale.US;
	
	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> in) {
		String bandedValue = convertValueToBand(attributeValue(in, valueAttribute), attributeValue(in, ignoreAttribute, "false"),
				attributeValue(in, patternAttribute, defaultPattern), attributeValue(in, unitAttribute));
		Collection<Attribute> out = new ArrayList<>(5);
		// Null means the element is ignored or its value is unparsable, so the input collection is
		// returned as is.
		if (bandedValue == null) {
			out = in;
		} else {
			for (Attribute a : in) {
				if (!a.getName().equals(bandAttribute)) {
					out.add(a);
				}
			}
			out.add(createAttribute(bandAttribute, bandedValue));
		}

		return out;
	}

	public String convertValueToBand(String value, String ignore, String pattern, String unit) {
		if (ignoreThisElement(ignore)) {
			return null;
		}

		// An empty or whitespace-only value still gets a band attribute, set to the empty string.
		if (StringUtils.isBlank(value)) {
			return "";
		}

		// The shown RoundDown converters do not use pattern or unit.
		return converter.convertValueToBand(value, pattern, unit);
	}

	private String attributeValue(Collection<Attribute> l, QName name) {
		return attributeValue(l, name, null);
	}

	private String attributeValue(Collection<Attribute> l, QName name, String defaultValue) {
		for (Attribute a : l) {
			// If several attributes share the name, the first one wins.
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return defaultValue;
	}

	private boolean ignoreThisElement(String ignore) {
		// Only a case-insensitive "true" skips the element, and a missing ignore attribute arrives
		// here as "false".
		return Boolean.valueOf(ignore).booleanValue();
	}

	public static interface BandDefinition {
		String convertValueToBand(String value, String pattern, String unit);
	}

	public static class RoundDownDouble extends RoundDown {
		double scale = 100;
		String conversion = "%.2f";

		@Override
		protected long parseAndConvert(String value, String pattern, String unit) throws ParseException {
			NumberFormat nf;
			if(locale == null) {
				nf = NumberFormat.getInstance();					
			} else {
				nf = NumberFormat.getInstance(locale);				
			}
			Number numericValue = nf.parse(value);
			// One extra digit is kept through the multiplication, the result is truncated, and
			// then that digit is dropped, so with scale 100 the value 1.237 becomes 1237 and then
			// 123, counted in hundredths.
			return (long) (numericValue.doubleValue() * (scale * 10)) / 10;
		}

		@Override
		protected String formatValue(long value) {
			// Divisor, min and max are in scaled units, so with scale 100 and divisor 50 the value
			// 1.237 (123) gives the band "1.00-1.50".
			double v = value / scale;
			return String.format(locale, conversion, v);
		}

		public RoundDownDouble(double scale, long d, long min, long max) {
			super(d, min, max);
			this.scale = scale;
		}

		public void setScale(double scale) {
			this.scale = scale;
		}

		public void setConversion(String conversion) {
			this.conversion = conversion;
		}
	}

	/**
	 * Rondt een waarde naar beneden af op een veelvoud van de divisor,
	 * bijv. 73 wordt bij divisor 10 geconverteerd naar "70-80"
	 */
	public static class RoundDown implements BandDefinition {
		private long divisor = 1L;
		private long min = Long.MIN_VALUE;
		private long max = Long.MAX_VALUE;

		public RoundDown(long d) {
			this.divisor = d;
		}

		public RoundDown(long d, long min, long max) {
			this.divisor = d;
			this.min = min;
			this.max = max;
		}

		@Override
		public String convertValueToBand(String value, String pattern, String unit) {
			try {
				long v = parseAndConvert(value, pattern, unit);
				// Integer division truncates toward zero, so with divisor 10 the value 73 gives
				// 70, but -15 gives -10.
				long r = (v / divisor) * divisor;
				r = Math.min(Math.max(r, min), max);
				// A value below min stays below min here, and valueAsString renders it as "-"
				// followed by min, so with min 0 the value -5 yields "-0".
				r = Math.min( v , r); 
				return valueAsString(r);
			} catch (ParseException e) {
				// Unparsable text yields null, which leaves the element's attributes unchanged.
				return null;
			}
		}

		protected long parseAndConvert(String value, String pattern, String unit) throws ParseException {
			NumberFormat nf;
			if(locale == null) {
				nf = NumberFormat.getInstance();					
			} else {
				nf = NumberFormat.getInstance(locale);				
			}
			Number numericValue = nf.parse(value);
			// Any fraction is cut off by longValue.
			return numericValue.longValue();
		}
		
		/**
		 * create a string that indicates the range
		 * @param value the lower bound of the band
		 * @return the range ex: "0-10" "-20" "10-"
		 */
		protected String valueAsString(long value) {
			StringBuilder buf = new StringBuilder(formatValue(value));
			if(value < min) {
				buf = new StringBuilder(formatValue(min));
				buf.insert(0, "-");
			} else {
				buf.append("-");
				// At max the band is open-ended, so with max 100 the result is "100-".
				if (value < max) {
					buf.append(formatValue(value + divisor));
				}
			}
			return buf.toString();
		}

		protected String formatValue(long value) {
			return String.valueOf(value);
		}
		
		public void setMax(long max) {
			this.max = max;
		}

		public void setMin(long min) {
			this.min = min;
		}

		public void setDivisor(long divisor) {
			this.divisor = divisor;
		}
	}

	public void setDefaultPattern(String defaultPattern) {
		this.defaultPattern = defaultPattern;
	}

	public void setConverter(BandDefinition converter) {
		this.converter = converter;
	}

	public void setLocale(Locale locale) {
		ValueToBandReplacer.locale = locale;
	}

}
