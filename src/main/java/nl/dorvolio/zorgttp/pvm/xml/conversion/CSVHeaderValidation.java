package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Validate a CSV header against one or more expected column combinations.
 * <p/>
 * Each header consists of one or more column names. If column name contain regular expressions, to
 * enable column matching with {@link String#matches(String)}, then regular expression matches must
 * be enabled first by {@link CSVHeaderValidation#enableRegExp()}.
 * <p>
 * Typical usage:
 * 
 * <pre>
 * CSVHeaderValidation validation = new CSVHeaderValidation().register(
 * 		new String[]{&quot;r[aei]nge&quot;, &quot;header2.*&quot;, &quot;header3&quot;}).enableRegExp();
 * boolean validHeader = validation.verify(new String[] { &quot;range&quot;, &quot;header2a&quot;, &quot;header3&quot; });
 * if (!validHeader) {
 * 	Assert.fail(validation.match(new String[] { &quot;range&quot;, &quot;header2a&quot;, &quot;header3&quot; })
 * 			.asText(&quot;CSV missing columns %1$s!&quot;,&quot;CSV has extra columns %2$s!&quot;,&quot;CSV misses columns %1$s and has extra columns %2$s!&quot;));
 * }
 * </pre>
 */
public class CSVHeaderValidation {
	
	/**
	 * Validation strategy on how to match one or more <em>expected</em> CSV
	 * column names (from registered headers), against the <em>actual</em>
	 * columns, read from {@link CSVHeaderValidation#verify(String[])}.
	 */
	private interface ColumnNameMatchStrategy {
		/**
		 * Check whether columns names match. Column names are matched according
		 * to the algorithm implemented.
		 * 
		 * @param expected
		 *            the expected element, can contain a regular expression
		 * @param actual
		 *            the actual data column, must match the expected element
		 * @return whether the actual value matches the expected column name
		 */		
		boolean matchingColumns(String expected, String actual);
	}

	/** The default column name matching strategy when verifying headers. */
	private static ColumnNameMatchStrategy DEFAULT_MATCHER = new ColumnNameMatchStrategy() {
		/**
		 * Expected and actual column name match, if <code>equals</code>
		 * (ignoreCase).
		 * 
		 * @param expected
		 *            The expected column name
		 * @param actual
		 *            The actual column name which may match the expected
		 *            <code>expected</code>
		 */
		@Override
		public boolean matchingColumns(String expected, String actual) {
			// A null actual never matches; equalsIgnoreCase returns false for null.
			return expected.equalsIgnoreCase(actual);
		}
	};

	/** The registered CSV column formats. */
	private List<List<String>> headers = new LinkedList<List<String>>();

	/** How to match checked header/column set to the registered formats. */
	private ColumnNameMatchStrategy matcher = DEFAULT_MATCHER;

	/**
	 * Register a CSV header that contains all required columns. A CSV file can
	 * contain only one header out of several possible headers. Thus, one CSV
	 * reader can read several CSV file types.
	 * 
	 * @param columnNames
	 *            an array of required column names in the CSV file.
	 * @return this {@link CSVHeaderValidation}, to allow call
	 *         nesting/chaining.
	 */
	public CSVHeaderValidation register(final String[] columnNames) {
		// A null or empty array is ignored, so a zero-column header is never registered. The names
		// are copied into a new list, so later writes to the caller's array do not change the
		// registered format.
		if (null != columnNames && (columnNames.length > 0)) {
			headers.add(new ArrayList<String>(Arrays.asList(columnNames)));
		}

		return this;
	}

	/**
	 * Register a CSV header, given as a list, that contains all required columns. A CSV file can
	 * contain only one header out of several possible headers. Thus, one CSV
	 * reader can read several CSV file types.
	 * 
	 * @param columnNames
	 *            a list of required column names in the CSV file.
	 * @return this {@link CSVHeaderValidation}, to allow call
	 *         nesting/chaining.
	 */
	public CSVHeaderValidation register(final List<String> columnNames) {
		// A null list throws NullPointerException here, unlike the array overload, which ignores
		// null.
		return register(columnNames.toArray(new String[0]));
	}

	/**
	 * Validate a set of CSV headers against the registered allowed header formats.
	 * 
	 * @param header
	 *            the column names read from a CSV file, using one of the
	 *            registered headers; column order is not checked.
	 * @return whether the given actual header contains all required columns and the expected header
	 *         is found to match the given actual header.
	 */
	public boolean verify(final Collection<String> header) {
		return match(header).isAMatch();
	}

	/**
	 * Validate a set of CSV headers against the registered allowed header formats.
	 * 
	 * @param header
	 *            the column names read from a CSV file, using one of the
	 *            registered headers; column order is not checked.
	 * @return whether the given actual header contains all required columns and the expected header
	 *         is found to match the given actual header.
	 */
	public boolean verify(final String[] header) {
		return match(header).isAMatch();
	}

	/**
	 * Match a set of CSV headers against the registered allowed header formats, returning how
	 * {@link HeaderMatchResult} results.
	 * 
	 * @param header
	 *            the column names read from a CSV file, using one of the
	 *            registered headers; column order is not checked.
	 * @return a {@link HeaderMatchResult} result, indicating the best match, if any
	 */
	public HeaderMatchResult match(final Collection<String> header) {
		return match(header.toArray(new String[0]));
	}

	/**
	 * Match a set of CSV headers against the registered allowed header formats, returning how
	 * {@link HeaderMatchResult} results.
	 * 
	 * @param header
	 *            check whether this header is found to match one of the
	 *            registered headers.
	 * @return a {@link HeaderMatchResult} result, indicating the best match, if any
	 */
	public HeaderMatchResult match(final String[] header) {
		// Starts as the worst possible result: nothing matched and missingColumns at MAX_VALUE.
		// With no registered formats it is returned as is, isAMatch() is false and both column
		// lists are empty.
		HeaderMatchResult best = new HeaderMatchResult();
		best.missingColumns = Integer.MAX_VALUE;

		for (List<String> format : headers) {
			// Formats are tried in registration order, and computeBestMatch keeps the earlier one
			// on a full tie. A null header throws NullPointerException in Arrays.asList.
			best = best.computeBestMatch(verify(format, Arrays.asList(header)));
		}

		return best;
	}

	/**
	 * Validates a given set of CSV headers against the given allowed header
	 * format.
	 * 
	 * @param format
	 *            the CSV header format to validate.
	 * @param actualHeader
	 *            the actual CSV header to match; column names must match
	 *            (depending on enabled match strategies), in any order.
	 * @return a {@link HeaderMatchResult}, indicating the matching level between the provided
	 *         header set with the given expected format.
	 */
	private HeaderMatchResult verify(final List<String> format, final List<String> actualHeader) {
		HeaderMatchResult result = new HeaderMatchResult();
		// isAMatch() compares against this, so every expected column must be matched, not just
		// most.
		result.formatColumnCount = format.size();

		// match each actual column against any expected column not matched yet;
		// the order of the columns is not checked
		List<String> unmatched = new ArrayList<String>(format);
		// Each actual column claims the first still-unmatched expected column it matches, so
		// overlapping regex patterns depend on order. With format ["a.*", "ab"] and actual ["ab",
		// "a"], "ab" takes "a.*" and "a" then fails "ab".
		for (String actual : actualHeader) {
			boolean matched = false;

			for (int i = 0; i < unmatched.size(); i++) {
				if (matcher.matchingColumns(unmatched.get(i), actual)) {
					matched = true;
					result.matchingColumns++;
					// Removing inside the loop is only sound because of the break that follows. A
					// duplicated actual column can claim a second expected slot, or is reported as
					// extra.
					unmatched.remove(i);

					break;
				}
			}

			if (!matched) {
				// Each unmatched actual column is recorded once, both as an extra and in
				// missingColumns.
				result.unmatchedActualHeader(actual);
			}
		}

		for (String expected : unmatched) {
			result.missingExpectedColumns(expected);
		}

		return result;
	}

	/**
	 * Enable name matching by regular expressions, ignoring upper or lower
	 * case and whitespace surrounding the column names (i.e. ignoring leading
	 * and trailing whitespace in column names)
	 * 
	 * @return this {@link CSVHeaderValidation}, to allow call
	 *         nesting/chaining.
	 * @see String#matches(String)
	 */
	public CSVHeaderValidation enableTrimmedCaseInsensitiveRegExp() {
		// Arguments are (caseSensitive=false, trimmed=true).
		matcher = new RegExpMatchingStrategy(false, true);

		return this;
	}

	/**
	 * Enable name matching by regular expressions, ignoring upper or lower
	 * case.
	 * 
	 * @return this {@link CSVHeaderValidation}, to allow call
	 *         nesting/chaining.
	 * @see String#matches(String)
	 */
	public CSVHeaderValidation enableCaseInsensitiveRegExp() {
		matcher = new RegExpMatchingStrategy(false, false);

		return this;
	}

	/**
	 * Enable name matching by regular expressions
	 * 
	 * @return this {@link CSVHeaderValidation}, to allow call
	 *         nesting/chaining.
	 * @see String#matches(String)
	 */
	public CSVHeaderValidation enableRegExp() {
		matcher = new RegExpMatchingStrategy();

		return this;
	}

	/**
	 * Enable name matching by exact {@link String#equals(Object)} strategy,
	 * which is case sensitive
	 * 
	 * @return this {@link CSVHeaderValidation}, to allow call
	 *         nesting/chaining.
	 * @see String#equals(Object)
	 */
	public CSVHeaderValidation enableCaseSensitive() {
		matcher = new ColumnNameMatchStrategy() {
			@Override
			public boolean matchingColumns(final String format, final String actual) {
				// Case sensitive, unlike the default matcher; a null actual never matches.
				return format.equals(actual);
			}
		};

		return this;
	}

	/**
	 * Matching strategy for {@link String#matches(String)} regular expressions,
	 * with optional insensitivity to capitalization and optional ignoring of
	 * whitespace at the beginning and end (<i>trimmed</i>)
	 */
	static class RegExpMatchingStrategy implements ColumnNameMatchStrategy {
		/** Should matching be case sensitive? */
		private boolean caseSensitive = true;

		/** Should spaces at the start and end be ignored? */
		private boolean trimmed = false;

		/** Case sensitive matching, and don't trim input. */
		protected RegExpMatchingStrategy() {
		}

		/**
		 * Configurable RegEx matching strategy.
		 * 
		 * @param caseSensitive
		 *            Should matching be case sensitive?
		 * @param trimmed
		 *            Should surrounding spaces be ignored?
		 */
		public RegExpMatchingStrategy(boolean caseSensitive, boolean trimmed) {
			this.caseSensitive = caseSensitive;
			this.trimmed = trimmed;
		}

		/** {@inheritDoc} */
		@Override
		public boolean matchingColumns(final String format, final String actual) {
			// The registered name is used as a regex, so literal names with metacharacters like
			// "." or "(" need escaping. String.matches requires the whole value to match, e.g.
			// "header3" does not match "header3x". Case-insensitive and trimmed turns "header3"
			// into "(?i)\s*header3\s*", which matches " HEADER3 ". A null actual never matches.
			return actual != null && actual.matches(createRegExp(format));
		}

		/**
		 * Convert a non-empty, non-null column name into a regular expression.
		 * 
		 * @param format
		 *            A non-empty column name representing a regular expression
		 * @return the regular expression to match an actual data column
		 *         against the registered column name
		 */
		private String createRegExp(final String format) {
			// optionally ignore capitalization and surrounding whitespace
			return (caseSensitive ? "" : "(?i)") + (trimmed ? "\\s*" : "") + format
					+ (trimmed ? "\\s*" : "");
		}
	}

	/**
	 * The result of header matching, determining the extent to which two
	 * headers match, including any missing or <em>extra</em> columns (columns
	 * found in one header but not the other)
	 */
	public static class HeaderMatchResult {
		/**
		 * Counts both extra actual columns and missing expected columns, not only the missing
		 * ones.
		 */
		private int missingColumns = 0;
		private int matchingColumns = 0;
		/**
		 * -1 marks a result not produced by verify. matchingColumns is never negative, so such a
		 * result can never be a match.
		 */
		private int formatColumnCount = -1;
		private List<String> extraActuals = new LinkedList<String>();
		private List<String> missingExpected = new LinkedList<String>();

		public void unmatchedActualHeader(String header) {
			extraActuals.add(header);
			missingColumns++;
		}

		public void missingExpectedColumns(String header) {
			missingExpected.add(header);
			missingColumns++;
		}

		/**
		 * Did the tested header match, all expected columns, and no more
		 * columns?
		 * 
		 * @return Did the actual header <i>only</i> match, all expected headers?
		 */
		public boolean isAMatch() {
			// True only with no extra or missing columns and every format column matched. For
			// example, format [a, b, c] and actual [c, a, b] match.
			return missingColumns == 0 && matchingColumns == formatColumnCount;
		}

		/** Compute the better matching header */
		private HeaderMatchResult computeBestMatch(HeaderMatchResult other) {
			// Order of preference: an exact match, then more matching columns, then fewer
			// unmatched columns. On a tie the current result is kept.
			if (this.isAMatch()) {
				return this;
			}

			if (other.isAMatch()) {
				return other;
			}

			if (other.matchingColumns > matchingColumns) {
				return other;
			}

			if (other.matchingColumns < matchingColumns) {
				return this;
			}

			if (other.missingColumns < missingColumns) {
				return other;
			}

			return this;
		}

		/**
		 * All column names, found in the <em>actual</em> column set but not
		 * found in the <em>expected</em> column set.
		 */
		public List<String> getExtraActuals() {
			return extraActuals;
		}

		/**
		 * All column names, found in the <em>expected</em> column set but not
		 * found in the <em>actual</em> column set.
		 */
		public List<String> getMissingExpected() {
			return missingExpected;
		}

		/**
		 * Generate a human-readable message, displaying which columns were
		 * expected vs. which were found. The chosen format is passed to
		 * {@link #asText(String)}.
		 * 
		 * @param onlyMissing
		 *            format used when there are no extra columns in the actual
		 *            data column set
		 * @param onlyExtra
		 *            format used when there are extra columns, but no expected
		 *            columns are missing
		 * @param mismatch
		 *            format used when there are both missing and extra columns
		 * @return a descriptive message, in standard {@link String#format(String, Object...)}
		 *         format
		 */
		public String asText(String onlyMissing, String onlyExtra, String mismatch) {

			String messageFormat = mismatch;

			// Check order matters: the extras test runs last and overrides. With both lists empty
			// (an exact match, or no formats registered), onlyMissing is used with empty lists.
			if (missingExpected.size() == 0) {
				messageFormat = onlyExtra;
			}

			if (extraActuals.size() == 0) {
				messageFormat = onlyMissing;
			}

			return asText(messageFormat);
		}

		/**
		 * Generate a human-readable message, from standard
		 * {@link String#format(String, Object...)} templates, displaying which
		 * columns were expected vs. which were found.
		 * <ul>
		 * <li>&lt;%1$s&gt; is a comma-separated list of column names missing in
		 * the tested data columns</li>
		 * <li>&lt;%2$s&gt; is a comma-separated list of column names, <em>not</em>
		 * expected in the tested data</li>
		 * </ul>
		 * 
		 * @param base
		 *            The base message format, in {@link String#format(String, Object...)}
		 *            format
		 * @return a descriptive message, in standard {@link String#format(String, Object...)}
		 *         format
		 */
		public String asText(String base) {
			// Strips the brackets from List.toString, e.g. "[a, b]" becomes "a, b" and an empty
			// list becomes "". (?s) keeps names containing line breaks intact.
			String extra = extraActuals.toString().replaceAll("(?s)^\\[(.*)\\]", "$1");
			String missing = missingExpected.toString().replaceAll("(?s)^\\[(.*)\\]", "$1");

			// Missing columns fill %1$s and extras fill %2$s. A base with other conversion
			// specifiers may throw IllegalFormatException.
			return String.format(base, missing, extra);
		}

		/**
		 * Generate a human-readable message, from standard
		 * {@link String#format(String, Object...)} templates, displaying which
		 * columns were expected vs. which were found, and then throw an
		 * exception, with the generated message.
		 * <ul>
		 * <li>&lt;%1$s&gt; is a comma-separated list of column names missing in
		 * the tested data columns</li>
		 * <li>&lt;%2$s&gt; is a comma-separated list of column names, <em>not</em>
		 * expected in the tested data</li>
		 * </ul>
		 * 
		 * @param onlyMissing
		 *            format used when there are no extra columns in the actual
		 *            data column set
		 * @param onlyExtra
		 *            format used when there are extra columns, but no expected
		 *            columns are missing
		 * @param mismatch
		 *            format used when there are both missing and extra columns
		 * @return never returns normally; the return type allows callers to
		 *         write <code>throw result.throwRuntimeException(...)</code>
		 */
		public RuntimeException throwRuntimeException(final String onlyMissing,
				final String onlyExtra, final String mismatch) {
			// Always throws, even for a matching result, so callers check isAMatch() first. The
			// exception class is private, so it can only be caught as RuntimeException.
			throw new CSVFormatMismatch(asText(onlyMissing, onlyExtra, mismatch));
		}

		/**
		 * Indicate that a CSV header doesn't match expected format, when
		 * unmatched columns exist.
		 */
		private static class CSVFormatMismatch extends RuntimeException {
			private static final long serialVersionUID = 1l;

			/** Initialize exception with error message. */
			@SuppressWarnings("unused")
			public CSVFormatMismatch(String message) {
				super(message);
			}
		}
	}
}
