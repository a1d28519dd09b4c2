/*
 * Regex justifier that replaces only the first match of the pattern, not every match.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import java.util.regex.Pattern;

public class RegExReplaceFirstJustifier extends RegExReplaceJustifier {

	@Override
	protected String replace(String value, Pattern regex, String replacement) {
		return regex.matcher(value).replaceFirst(replacement);
	}

}
