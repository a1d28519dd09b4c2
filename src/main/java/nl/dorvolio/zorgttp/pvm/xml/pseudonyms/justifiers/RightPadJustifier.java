/*
 * Right-pads the value to the inherited size with padStr; on any exception it logs at debug level
 * and returns the input unchanged.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import org.apache.commons.lang.StringUtils;

public class RightPadJustifier extends AbstractPadJustifier {

	/* (non-Javadoc)
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier#justify(java.lang.String)
	 */
	@Override
	public String justify(String value) {
		try {
			return StringUtils.rightPad(value, size, padStr);
		} catch (Exception e) {
			logException(e);
		}
		return value;
	}

}
