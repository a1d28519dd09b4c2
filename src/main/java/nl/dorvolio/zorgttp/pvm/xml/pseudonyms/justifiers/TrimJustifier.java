/*
 * Removes leading and trailing whitespace.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

public class TrimJustifier extends AbstractJustifier {

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier#justify(java.lang.String)
	 */
	@Override
	public String justify(String value) {
		try {
			// A null value throws here; the exception is logged and null is returned.
			return value.trim();
		} catch (Exception e) {
			logException(e);
		}
		return value;
	}

}
