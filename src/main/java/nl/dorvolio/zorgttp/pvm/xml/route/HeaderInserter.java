package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

public class HeaderInserter implements GeneralXMLProcessor{
	/** DRM tag. */
	private static final String LOCAL_NAME_DRM = "DRM";
	/** Record tag. */
	private static final String LOCAL_NAME_RECORD = "Record";
	/** Header tag. */
	private static final String LOCAL_NAME_HEADER = "Header";
	/** complete flag to record if header was written. */
	private boolean complete = false;
	/** header to insert.*/
	private String header;
	/** delegating xml processing to this processor. */
	private DefaultGeneralXMLProcessor delegateXmlProcessor;
	/** {@inheritDoc} */
	@Override
	public void process(XMLEventReader reader, XMLEventWriter writer, PrintWriter pseudos, ProcessingResult result, ProgressTracker tracker)
			throws XMLStreamException, IOException {
		// Reset on every call so one instance can process several files; with no header nothing is
		// inserted.
		this.complete = (header == null); // mark as completed when no header insertion is required.
		// The handler returns every event unchanged; the insertion happens as a side effect on the
		// writer.
		delegateXmlProcessor.process(reader, new Interceptor(writer, new InsertHeaderInterceptor()), pseudos, result,tracker);
	}
	/**
	 * Write the header from the field header.
	 * @param writer to write to
	 * @param omitHeaderTags omit header tags
	 * @throws XMLStreamException from xml parse
	 */
	protected void writeHeader(XMLEventWriter writer, boolean omitHeaderTags) throws XMLStreamException {
		XMLInputFactory inFactory = XMLFactoryCache.getXMLInputFactory();
		XMLEventReader reader = null;
		try {
			// The header string must be a well-formed document with a single root element.
			reader = inFactory.createXMLEventReader(createHeaderXML(this.header));
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				// Document start and end are skipped so the header is embedded as a fragment.
				if (!event.isEndDocument() && !event.isStartDocument()) {
					// When omitting, only Header start and end tags are dropped, so a header
					// rooted in Header has its children merged into the existing Header.
					if (!omitHeaderTags || (!isStartOf(event,LOCAL_NAME_HEADER)) && !isEndOf(event, LOCAL_NAME_HEADER)) {
						writer.add(event);
					}
				}
			}
			// The flag is set only after every event was written; if writing fails it stays false.
			signalComplete();
		} finally {
			if (reader!= null) {
				reader.close();
			}
		}
	}
	/**
	 * put header in stream for parsing.
	 * @param header the header to convert to stream
	 * @return the stream
	 */
	protected InputStream createHeaderXML(String header) {
		// Encoded as UTF-8, so any XML declaration in the header must not name another encoding.
		return new ByteArrayInputStream(header.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Insert header to output stream under specific context.
	 * @param writer xml live output
	 * @param event the event to inspect
	 * @throws XMLStreamException error when writing header
	 */
	protected void insertHeader(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
		// The header goes in once, at whichever comes first: the first Record start, the end of an
		// existing Header, or the end of DRM when there are no records.
		if (this.isComplete()) {
			return; // nothing to do
		}
		if (isStartOf(event, LOCAL_NAME_RECORD)) {
			writeHeader(writer, false);
		} else if (isEndOf(event, LOCAL_NAME_HEADER)) {
			// The existing Header already supplies its tags, so only the content of the inserted
			// header is written.
			writeHeader(writer, true);
		} else if (isEndOf(event, LOCAL_NAME_DRM)) {
			writeHeader(writer, false);
		}
	}
	/**
	 * get complete status.
	 * @return the complete
	 */
	protected boolean isComplete() {
		return complete;
	}
	/** set complete to true. */
	protected void signalComplete() {
		this.complete = true;
	}
	/** handler inserting the header at the proper position in the event stream. */
	private class InsertHeaderInterceptor implements Interceptor.Handler {
		/** {@inheritDoc} */
		@Override
		public XMLEvent callback(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
			insertHeader(writer,event);
			return event;
		}
	}
	/**
	 * set the header.
	 * @param header the header to insert
	 */
	public void setHeader(String header) {
		this.header = header;
	}
	/** {@inheritDoc} */
	@Override
	public void setPseudonymGenerators(Collection<PseudonymGenerator> pseudos) {
		// The delegate must be set before these setters and process are called.
		this.delegateXmlProcessor.setPseudonymGenerators(pseudos);
	}
	/** {@inheritDoc} */
	@Override
	public void setValidators(Collection<PseudonimizationRecordContextValidator> validators) {
		this.delegateXmlProcessor.setValidators(validators);
	}
	/**
	 * set xmlprocessor to use in generating input payload.
	 * @param delegateXmlProcessor the xml processor to delegate to
	 */
	public void setDelegateXmlProcessor(DefaultGeneralXMLProcessor delegateXmlProcessor) {
		this.delegateXmlProcessor = delegateXmlProcessor;
	}
	/**
	 * check if this event is indeed the start of a certain element.
	 * @param event the event to inspect
	 * @param localName the localname to match against
	 * @return the result of the check
	 */
	private static boolean isStartOf(final XMLEvent event, final String localName) {
		return event.isStartElement() && localName.equals(event.asStartElement().getName().getLocalPart());
	}
	/**
	 * check if this event is indeed the end of a certain element.
	 * @param event the event to inspect
	 * @param localName the localname to match against
	 * @return the result of the check
	 */
	private static boolean isEndOf(final XMLEvent event, final String localName) {
		return event.isEndElement() && localName.equals(event.asEndElement().getName().getLocalPart());
	}
}
