/*
 * Base for justifiers that swallow failures: logException logs an exception with its stack trace
 * only at debug level.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import org.apache.log4j.Logger;

abstract class AbstractJustifier implements Justifier {

	private static final Logger LOGGER = Logger.getLogger(AbstractJustifier.class);

	protected void logException(Exception e) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(e.getMessage(), e);
		}
	}

}
