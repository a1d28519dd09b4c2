package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import java.util.regex.Pattern;

public class RegExReplaceJustifier implements Justifier {

	private String replace = "";
	private Pattern match;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier#justify(java.lang.String)
	 */
	@Override
	public String justify(String value) {
		// Null passes through. setMatch must have been called first, or match is null.
		if (value == null)
			return value;
		else 
			return replace(value, match, replace);
	}

	/**
	 * Vervang de match patroon.
	 * @param value
	 * @param regex
	 * @param replacement
	 * @return
	 */
	protected String replace(String value, Pattern regex, String replacement) {
		// Matcher interprets the replacement, so $n refers to a group, and a literal $ or
		// backslash must be escaped.
		return regex.matcher(value).replaceAll(replacement);
	}

	/**
	 * Stel de match expressie pattern in.
	 * @param match
	 */
	public void setMatch(String match) {
		this.match = Pattern.compile(match);
	}


	/**
	 * Stel de vervang string in. Indien deze niet ingesteld wordt de match string vervangen
	 * door een lege string. 
	 * @param replace de vervanging.
	 */
	public void setReplace(String replace) {
		this.replace = replace;
	}

}
