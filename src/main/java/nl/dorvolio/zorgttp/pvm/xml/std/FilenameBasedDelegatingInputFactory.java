/*
 * Chooses an input factory for a file by matching its name against regular-expression keys. If
 * none matches it falls back to a default factory, and after that to an overridable hook that
 * returns null here. selectInputFactoryForFile walks the configured map and takes the first key
 * that matches. createXMLEventReader passes the file and tracker unchanged to whichever factory
 * was chosen.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilenameBasedDelegatingInputFactory implements ZorgTTPXMLInputFactory {
	private static Log log = LogFactory.getLog(FilenameBasedDelegatingInputFactory.class);
	protected Map<String,ZorgTTPXMLInputFactory> delegates;
	protected ZorgTTPXMLInputFactory defaultInputFactory;

	public XMLEventReader createXMLEventReader(File input,ProgressTracker tracker) throws Exception {
		ZorgTTPXMLInputFactory delegate = selectInputFactoryForFile(input);
		if (delegate==null) {
			delegate = defaultInputFactory;
		}
		if (delegate != null) {
			return delegate.createXMLEventReader(input,tracker);
		} else {
			return handleNoInputFactoryFound(input, tracker);
		}
	}
	/**
	 * this function is called when no delegate factory is found to create the XMLEventReader. By default this function returns null.
	 * Subclasses can override it to provide the XMLEventReader based on the name of the file
	 */
	public XMLEventReader handleNoInputFactoryFound(File input,ProgressTracker tracker) throws Exception {
		return null;
	}

	public ZorgTTPXMLInputFactory selectInputFactoryForFile(File file) {
		// With no file or no map there is no match, so createXMLEventReader falls through to the
		// default factory.
		if (file == null || delegates == null) {
			return null;
		}
		ZorgTTPXMLInputFactory factory = null;
		// The first matching key wins, so when several patterns match one name the choice follows
		// the map's iteration order.
		for (String pattern : delegates.keySet()) {
			if (matchPatternToFile(pattern, file)) {
				factory = delegates.get(pattern);
				log.debug(MessageFormat.format("selecting factory for pattern {0}", pattern));
				break;
			}
		}
		return factory;
	}

	public boolean matchPatternToFile(String pattern, File file) {
		// String.matches must match the whole name and only the name, not the directory:
		// "data.csv" matches ".*\\.csv" but not "\\.csv".
		return file.getName().matches(pattern);
	}

	public void setDefaultInputFactory(ZorgTTPXMLInputFactory defaultInputFactory) {
		this.defaultInputFactory = defaultInputFactory;
	}

	public void setDelegates(Map<String, ZorgTTPXMLInputFactory> delegates) {
		this.delegates = delegates;
	}

	
}
