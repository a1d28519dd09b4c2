/*
 * Base for readers that turn a file into XML events through a list buffer. The subclass implements
 * fillBuffer to append events, and hasNext calls it whenever the buffer is empty. peek, nextEvent,
 * nextTag and next all consume from the head of that list. fileAsAttributes builds filename, path
 * and parent attributes for a subclass to attach to an element.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.log4j.Logger;

public abstract class AbstractFiletoXMLEventReader  implements XMLEventReader  {
	
	private static final Logger log = Logger.getLogger(AbstractFiletoXMLEventReader.class);
	
	/**
	 * The subclass must assign this before the first hasNext call, which reads its size.
	 */
	protected List<XMLEvent> buffer;

	protected abstract void fillBuffer() throws XMLStreamException;
		
	protected List<Attribute> fileAsAttributes(File file) {
		XMLEventFactory ef = XMLFactoryCache.getXMLEventFactory();
		List<Attribute> atts = new ArrayList<Attribute>();
		atts.add(ef.createAttribute("filename", file.getName()));
		atts.add(ef.createAttribute("path", file.getPath()));
		// A file given without a directory, such as new File("a.csv"), gets only filename and
		// path.
		if(file.getParent() != null) {
			atts.add(ef.createAttribute("parent", file.getParent()));
		}
		return atts;
	}
	
	@Override
	public String getElementText() throws XMLStreamException {
		XMLEvent e = nextEvent(); 
		// Consumes the next event either way; text is returned only for a characters event,
		// otherwise null.
		return ! (e == null || ! e.isCharacters()) ? e.toString() : null;
	}

	@Override
	public abstract Object getProperty(String name) throws IllegalArgumentException;

	@Override
	public boolean hasNext() {
		if(buffer.size() > 0) {
			return true;
		} else {
			try {
				fillBuffer();
			} catch (XMLStreamException e) {
				log.debug(e);
				// Iterator.hasNext cannot throw a checked exception, so the stream error is
				// wrapped.
				throw new RuntimeException(e.getMessage(), e);
			}
			return buffer.size() > 0;
		}
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		XMLEvent e = peek();
		buffer.remove(0);
		return e;
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		XMLEvent nextEvent = null;
		// Events are consumed until a start or end element appears or the stream runs out.
		while(! ((nextEvent = nextEvent()).isEndElement() || nextEvent.isStartElement()) && hasNext()) {
			// skip events until a start or end element
		}
		// Null when the stream ended without a tag.
		return ((nextEvent.isEndElement() || nextEvent.isStartElement())) ? nextEvent : null;
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		return hasNext() ? buffer.get(0) : null;
	}

	@Override
	public Object next() {
		try {
			// Iterator.next cannot throw a checked exception, so a failure is logged and null is
			// returned.
			return nextEvent();
		} catch (XMLStreamException e) {
			log.error(e.getMessage(),e);
			return null;
		}
	}

	@Override
	public void remove() {
		// Discards the next event by consuming it.
		next();
	}

}
