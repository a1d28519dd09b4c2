package nl.dorvolio.zorgttp.pvm.i18n;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys the translator must have a text for before a route may run.
 */
public class RequiredTranslatorKeys {
	/**
	 * Empty by default, so a route that sets no keys requires none.
	 */
	private List<String> keys = new ArrayList<String>();

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}
}
