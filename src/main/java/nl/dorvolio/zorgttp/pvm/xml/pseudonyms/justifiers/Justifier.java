package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

/**
 * A single string-to-string step; MultiJustifier chains several of these.
 */
public interface Justifier {

	/**
	 * Creeer een nieuwe waarde doormiddel van de justifier.
	 * 
	 * @param value de invoerwaarde
	 * @return de nieuwe waarde
	 */
	public String justify(String value);

}
