/*
 * Opens a file as a StAX XMLEventReader, reporting to a progress tracker; any exception may
 * propagate.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import java.io.File;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;

public interface ZorgTTPXMLInputFactory {
	
	public XMLEventReader createXMLEventReader(File file, ProgressTracker progress) throws Exception;

}
