/*
 * Shared helpers that check the optional DRM label and prepend it, in square brackets, to a
 * pseudonym.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class GeneratorFormat {
	private static Log log = LogFactory.getLog(GeneratorFormat.class);
	
	public static void validateDrmLabel(String label) throws IllegalStateException {
		try{
			// A null label is allowed; otherwise the label needs at least one letter, digit or
			// underscore, and nothing else.
			Assert.state(( (label == null) || label.matches("[a-zA-Z_0-9]+") ), "provided drmLabel does not match a-zA-Z_0-9");
		}catch(IllegalStateException e){
			log.error("configuration: non valid values found: " + e.getMessage());
			throw e;
		}
	}
	
	public static String wrap(final String drmlabel, final String prefix, final String generationType, final String type, final String pseudonym){
		// For example, wrap("abc", "ZZ", "1", "X", p) gives "[abc]ZZ1X" followed by p.
		return (drmlabel == null ? "" : "[" + drmlabel+"]") + prefix + generationType + type + pseudonym;
	}
	public static String wrap(final String drmlabel, final String pseudonym){
		return (drmlabel == null ? "" : "[" + drmlabel+"]") + pseudonym;
	}
}
