/*
 * First reading state. It copies everything before the data root element to the output unchanged.
 * It then picks the PVM or DRM input state, depending on which root start tag appears first.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class ChoosePVMInputOrDRMInput extends ReadingState {
	ReadingState next = null;

	public ChoosePVMInputOrDRMInput(ReadingStateMachine machine) {
		this.name = "ChoosePVMInputOrDRMInput";
		this.machine = machine;
	}

	@Override
	public ReadingState next() {
		return next;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// one or 0, whichever comes first
		while (reader.hasNext()) {
			// Only peeking leaves the root start tag unread, so the chosen state consumes it
			// itself.
			XMLEvent event = reader.peek();

			if (isStartOf(event, GeneralXMLProcessor.PVM_TAG)) {
				// If neither tag appears before the input ends, next stays null and the processing
				// loop stops because the reader has no more events.
				this.next = new PVMInputState(machine);
				break;
			} else if (isStartOf(event, GeneralXMLProcessor.DRM_TAG)) {
				this.next = new DRMInputState(machine);
				break;
			}
			event = reader.nextEvent();
			// write floating stuff before data file_input tag
			machine.getOutput().add(event);
		}
	}
}
