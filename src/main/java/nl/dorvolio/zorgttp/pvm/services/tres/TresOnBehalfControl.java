/*
 * Handles a single header property, "Header.tresOnBehalfUser", by rewriting onBehalf in a
 * TresCredentialsBean. Requests built from that bean afterwards send the new value as oboun.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.std.HeaderPropertyHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple bean for control of the TRES onbehalf property.
 *
 */
public class TresOnBehalfControl implements HeaderPropertyHandler {

	private static String PROPERTY_PATH = "Header.tresOnBehalfUser";
	
	private static Log LOG = LogFactory.getLog(TresOnBehalfControl.class);
	
	private TresCredentialsBean credentials;
	private String format = "%s";
	private String find = " ";
	private String replace = "";
	
	@Override
	public void handleHeaderProperty(String propertyName, String text, ProcessingResult result) {
		
		if (PROPERTY_PATH.equals(propertyName)) {
			updateOnbehalf(text);
		}
	}
	
	/**
	 * Returns false and changes nothing when no credentials bean is set.
	 */
	public boolean updateOnbehalf(String text) {
		
		if (credentials != null) {
			// find is a regular expression: with the defaults, text "a b" is formatted to "a b"
			// and then has its spaces removed to give "ab".
			String oboun = String.format(format, text).replaceAll(find, replace);
			credentials.setOnBehalf(oboun);
			LOG.info("Onbehalf updated to '" + oboun + "'");
			return true;
		}
		return false;
	}

	
	public void setCredentials(TresCredentialsBean credentials) {
		this.credentials = credentials;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFind(String find) {
		this.find = find;
	}

	public void setReplace(String replace) {
		this.replace = replace;
	}

}
