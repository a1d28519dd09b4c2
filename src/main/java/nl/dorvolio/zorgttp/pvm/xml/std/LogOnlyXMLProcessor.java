/*
 * Writes the whole input XML to the log in chunks instead of processing it, then stops the JVM.
 * The writer, pseudonym output, result and tracker are never used. Events are serialised one by
 * one into a buffer, which is logged and restarted whenever it grows past max characters.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogOnlyXMLProcessor extends DefaultGeneralXMLProcessor {
	private static Log log = LogFactory.getLog(LogOnlyXMLProcessor.class);
	/**
	 * Chunk size in characters; zero or less turns chunking off, so everything is logged as one
	 * message at the end.
	 */
	private int max = 512000;

	@Override
	public void process(XMLEventReader reader, XMLEventWriter writer,
			PrintWriter pseudos, ProcessingResult result,
			ProgressTracker tracker) throws XMLStreamException, IOException {
		StringBuilder builder = new StringBuilder("xml:\n");
		try {
			while (reader.hasNext()) {
				Object xmlEvent = reader.next();
				StringWriter text = new StringWriter();
				((XMLEvent) xmlEvent).writeAsEncodedUnicode(text);
				builder.append(text);
				// The check runs after an event is appended, so with max 512000 a logged chunk can
				// exceed 512000 characters by up to one event's text.
				if (max > 0 && builder.length() > max) {
					log.info(builder.toString());
					builder = new StringBuilder("xml(cont'd):\n");
				}
			}
		} finally {
			// Placed in finally so text buffered so far is still logged when reading fails part
			// way.
			log.info(builder.toString());		
		}
		//terminate the JVM after logging
		System.exit(99);
	}

	public void setMax(int max) {
		this.max = max;
	}
	

}
