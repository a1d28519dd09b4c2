/*
 * Escapes text for use inside double-quoted XML attribute values. Ampersands are replaced first,
 * so the entities added afterwards are not escaped again.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLUtil {

	private static final Logger logger = LoggerFactory.getLogger(XMLUtil.class);

	public static String toXMLCDATAAttributeValue(String value) {
		// Newlines become &#xA; so that attribute-value normalisation does not turn them into
		// spaces.
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
				.replaceAll("\"", "&quot;").replaceAll("\n", "&#xA;");
	}

	/**
	 * Unlike the CDATA variant, newlines are left unescaped here.
	 */
	public static String toXMLNMTOKENSAttributeValue(String value) {
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				// remove leading and trailing whitespace
				.trim();
	}

}
