/*
 * Formats the value with a String.format pattern that defaults to %s.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

public class StringFormatJustifier extends AbstractJustifier {

	String format = "%s";

	/* (non-Javadoc)
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier#justify(java.lang.String)
	 */
	@Override
	public String justify(String value) {
		// For example, format "[%s]" turns "ab" into "[ab]", and a null value prints as "null".
		return String.format(format, value);
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

}
