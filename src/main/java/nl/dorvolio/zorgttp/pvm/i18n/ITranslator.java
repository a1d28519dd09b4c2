package nl.dorvolio.zorgttp.pvm.i18n;

/**
 * Gives the text shown to the user for a key.
 */
public interface ITranslator {

	/**
	 * @return the text for the key, or the key itself when there is none.
	 */
	String getText(String key);

	/**
	 * Lets a caller tell a real text from getText's fallback to the key.
	 */
	boolean isTranslationAvailable(String key);
}
