package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;

/**
 * Abstract base class for all the states when reading the input XMl from the DRM.
 */
public abstract class ReadingState {
	
	/**
	 * Refereces the overall state machine.
	 */
	ReadingStateMachine machine;
	
	/**
	 * For debugging purposes mostly.
	 */
	String name;

	/**
	 * Returns the next state or <code>null</code> when the machine should stop.
	 * @return the next {@link ReadingState} or <code>null</code>.
	 */
	public abstract ReadingState next();
	
	/**
	 * Read-ahead processing that should fill a buffer in the machine ready for processing.
	 * @param reader
	 * @throws XMLStreamException
	 */
	public abstract void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException;
	
	/**
	 * Utility to check for specific element.
	 * @param event
	 * @param tag
	 * @return
	 */
	public boolean isStartOf(XMLEvent event, QName tag) {
		// Only local names are compared. Namespace URI and prefix are ignored, so the same local
		// name in any namespace matches.
		return isStartOf(event, tag.getLocalPart());
	}
	
	/**
	 * Utility to check for specific element.
	 * @param event
	 * @param tagName
	 * @return
	 */
	public boolean isStartOf(XMLEvent event, String tagName) {
		// Non-start events never match, so any event type may be passed.
		if (event.isStartElement())
			return event.asStartElement().getName().getLocalPart().equals(tagName);
		return false;
	}
	
	/**
	 * Utility to check for specific element.
	 * @param event
	 * @param tag
	 * @return
	 */
	public boolean isEndOf(XMLEvent event, QName tag) {
		return isEndOf(event, tag.getLocalPart());
	}

	/**
	 * Utility to check for specific element.
	 * @param event
	 * @param tagName
	 * @return
	 */
	public boolean isEndOf(XMLEvent event, String tagName) {
		// Non-end events never match. Comparison is by local name only, as for start tags.
		if (event.isEndElement())
			return event.asEndElement().getName().getLocalPart().equals(tagName);
		return false;
	}

	public XMLEventFactory getXMLEventFactory() {
		// The factory comes from the machine, so the machine must be set before any state builds
		// events.
		return machine.getEventFactory();
	}

	public void setMachine(ReadingStateMachine machine) {
		this.machine = machine;
	}

}
