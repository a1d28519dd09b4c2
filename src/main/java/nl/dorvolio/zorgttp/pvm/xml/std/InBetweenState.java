/*
 * Reads the XML between headers and records, copying each event to the machine's output. It stops
 * on peeking the start of a record or header or the end of the PVM_TAG element, and leaves that
 * event unread. handle records which state should take over, and next() returns it. A new header
 * state is told to come back here when it finishes.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class InBetweenState extends ReadingState {
	private ReadingState whenComplete;
	/**
	 * Set only when a boundary event is found; if the input runs out first, next() returns the
	 * earlier choice, or null on the first call.
	 */
	ReadingState next = null;

	public InBetweenState(ReadingStateMachine machine) {
		name = "InBetween";
		this.machine = machine;
	}

	@Override
	public ReadingState next() {
		return next;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		while (reader.hasNext()) {
			// Peek rather than nextEvent, so the boundary event is left for the next state to read
			// and copy.
			XMLEvent event = reader.peek();
			if (isStartOf(event, GeneralXMLProcessor.RECORD_TAG)) {
				next = createRecordState();
				break;
			} else if (isStartOf(event, GeneralXMLProcessor.HEADER_TAG)) {
				next = createHeaderState();
				break;
			} else if (isEndOf(event, GeneralXMLProcessor.PVM_TAG)) {
				next = whenComplete;
				break;
			} else {
				event = reader.nextEvent();
				// passed through unchanged
				machine.getOutput().add(event);
			}
		}

	}

	public void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}

	protected ReadingState createHeaderState() {
		HeaderState header = new HeaderState(machine);
		// Coming back here after the header lets any number of headers and records follow one
		// another.
		header.setWhenComplete(this);
		return header;
	}

	protected ReadingState createRecordState() {
		return new RecordState(machine);
	}
}
