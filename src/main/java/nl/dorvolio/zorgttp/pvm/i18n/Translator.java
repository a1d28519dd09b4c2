/*
 * Texts come from the messages bundle of the default locale, loaded once when the translator is
 * made; a missing bundle makes construction fail.
 */
package nl.dorvolio.zorgttp.pvm.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The texts of the PVM, from the resource bundle <code>messages</code> on the classpath.
 */
public class Translator implements ITranslator {
	private static final Logger logger = Logger.getLogger(Translator.class);

	private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

	@Override
	public String getText(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			logger.warn("No text for key " + key);
			// A missing text is logged and the key is shown instead, so the run goes on.
			return key;
		}
	}

	@Override
	public boolean isTranslationAvailable(String key) {
		return key != null && bundle.containsKey(key);
	}
}
