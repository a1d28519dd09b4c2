package nl.dorvolio.zorgttp.pvm;

import java.util.Properties;

/**
 * Is told the user's settings (pvg.properties) whenever the runner (re)loads them.
 */
public interface PropertiesChangedListener {

	/**
	 * Called after each route load, once the context is refreshed.
	 */
	void notifyNewProperties(Properties properties);
}
