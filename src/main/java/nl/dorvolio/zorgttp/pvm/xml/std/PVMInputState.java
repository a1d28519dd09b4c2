/*
 * Copies events from the reader to the machine's output until it meets a PVM start element. PVM
 * start and end tags are rewritten as DRM tags. On the PVM start it hands control to an in-between
 * state, which comes back to this instance when it completes. If input ends before any PVM start,
 * next() stays null and the machine stops.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class PVMInputState extends ReadingState {

	ReadingState next = null;

	public PVMInputState(ReadingStateMachine m) {
		this.name = "PVMInput";
		this.machine = m;
	}
	
	public ReadingState next() {
		return next;
	}

	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {

		while (reader.hasNext()) {

			XMLEvent event = reader.peek();

			if (isStartOf(event, GeneralXMLProcessor.PVM_TAG)) {
				event = reader.nextEvent(); // consume the PVM start tag, replaced by a DRM start tag
				
				XMLEvent outEvent = getXMLEventFactory().createStartElement(GeneralXMLProcessor.DRM_TAG, null, null);
				machine.getOutput().add(outEvent);

				// Breaking here leaves the events after the PVM start unread, so the in-between
				// state consumes them.
				next = createInBetweenState();
				break;
			} else {
				event = reader.nextEvent();
				if (isEndOf(event, GeneralXMLProcessor.PVM_TAG)) {
					event = getXMLEventFactory().createEndElement(GeneralXMLProcessor.DRM_TAG, null);
				}
				machine.getOutput().add(event);
			}
		}
	}

	protected ReadingState createInBetweenState() {
		InBetweenState inBetweenState = new InBetweenState(machine);
		inBetweenState.setWhenComplete(this);
		return inBetweenState;
	}

	protected ReadingState createRecordState() {
		return new RecordState(machine);
	}
}
