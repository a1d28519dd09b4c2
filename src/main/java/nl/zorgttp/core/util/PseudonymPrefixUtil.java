package nl.zorgttp.core.util;

import java.util.regex.Pattern;

/**
 * Tells the kinds of pseudonym apart by their prefix.
 */
public class PseudonymPrefixUtil {
	private static final Pattern VWS_PREFIX = Pattern.compile("[^-\\s]+-[^-\\s]+-[^-\\s]+-");

	/**
	 * @return true for the prefix of a VWS pseudonym: <code>customer-pdType-pdKind-</code>.
	 */
	public static boolean isVwsPseudonymPrefix(String prefix) {
		// matches() needs the whole string, trailing dash included: "ZORGTTP-P-B-" is true, "AB"
		// is false. Null is false.
		return prefix != null && VWS_PREFIX.matcher(prefix).matches();
	}
}
