/*
 * Opens an XML file as a StAX event reader that drops comment events and can report how far
 * through the file it is. The file stream is opened here and owned by the returned reader. It is
 * closed if reader creation fails, and otherwise when the reader itself is closed. Progress is
 * read through getProperty with a fixed property name and computed from the location of the next
 * event. That location is taken as a character offset, or estimated from the line number for files
 * beyond the int range.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FileZorgTTPXMLInputFactory implements ZorgTTPXMLInputFactory {
	private static final Logger LOGGER = Logger.getLogger(FileZorgTTPXMLInputFactory.class);

	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		// A null file gives a null reader rather than an exception.
		if (input == null) {
			return null;
		}
		InputStream is = new BufferedInputStream(new FileInputStream(input));
		XMLInputFactory factory = XMLFactoryCache.getXMLInputFactory();
		XMLEventReader delegate;
		try {
			delegate = factory.createXMLEventReader(is);
		} catch (XMLStreamException e) {
			// At this point no reader owns the stream yet, so it is closed here before the parse
			// error is rethrown.
			is.close();
			throw e;
		}
		// Comments are removed at this point, so no later stage ever receives a COMMENT event.
		delegate = factory.createFilteredReader(delegate, new CommentFilter());
		// closing an event reader leaves its stream open: close the file with the reader
		return new ProgressReportingXMLEventReader(delegate, input.length()) {
			@Override
			public void close() throws XMLStreamException {
				try {
					super.close();
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
		};
	}
	

	
	private static class CommentFilter implements EventFilter {
		public boolean accept(XMLEvent event) {
			return event.getEventType() != XMLEvent.COMMENT;
		}
	}
	
	static class ProgressReportingXMLEventReader extends EventReaderDelegate {
		private static final int ESTIMATED_NUMBER_OF_CHARACTERS_PER_LINE = 80;
		private float totalFileSize = Float.MAX_VALUE;
		private boolean reportProgressUsingLineNumber = true;

		public ProgressReportingXMLEventReader(XMLEventReader reader, float totalFileSize) {
			super(reader);
			this.totalFileSize = totalFileSize;
			// Location character offsets are ints, so for files larger than Integer.MAX_VALUE the
			// estimate from the line number is used instead.
			reportProgressUsingLineNumber = totalFileSize > Integer.MAX_VALUE;
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
				return progress();
			}
			// Every other property name goes to the wrapped reader unchanged.
			return super.getProperty(name);
		}


		private float progress() {
			XMLEventReader delegate = getParent();
			if (delegate == null) {
				return 0;
			}
			XMLEvent nextEvent = null;
			try {
				// Peeking does not consume the event, so asking for progress leaves the reading
				// position unchanged; a read error gives 0 instead of failing the caller.
				nextEvent = delegate.hasNext() ? delegate.peek() : null;
			} catch (XMLStreamException e) {
				LOGGER.debug(e.getMessage(), e);
				return 0;
			}
			if (nextEvent == null) {
				// Nothing left to read counts as fully done.
				return 1;
			}
			return computeProgress(nextEvent);
		}

		float computeProgress(XMLEvent nextEvent) {
			float current = 0;
			if (reportProgressUsingLineNumber) {
				//the int character offset cannot cover files this large, so it is estimated from the line number
				current = (long) nextEvent.getLocation().getLineNumber() * ESTIMATED_NUMBER_OF_CHARACTERS_PER_LINE;
				if (current > totalFileSize) {
					current = totalFileSize;
				}
			} else {
				// The offset is divided by the size: character 250 of a 1,000-byte file gives
				// 0.25.
				current = nextEvent.getLocation().getCharacterOffset();
			}
			return current/totalFileSize;
		}
		
	}

}
