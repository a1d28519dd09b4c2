/*
 * Reads the DRM root element. Events before the DRM start tag are copied to the output, and the
 * tag itself is written as a freshly built element. Control then passes to a DRM in-between state,
 * which returns here when done. Later calls copy the remaining events to the output.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class DRMInputState extends PVMInputState {

	public DRMInputState(ReadingStateMachine machine) {
		super(machine);
		this.name = "DRMInput";
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// one or 0, whichever comes first
		while (reader.hasNext()) {
			XMLEvent event = reader.peek();

			if (!isStartOf(event, GeneralXMLProcessor.DRM_TAG)) {
				event = reader.nextEvent();

				if (isEndOf(event, GeneralXMLProcessor.DRM_TAG)) {
					// The closing DRM tag is likewise written as a newly built end element instead
					// of the original event.
					event = getXMLEventFactory().createEndElement(GeneralXMLProcessor.DRM_TAG, null);
				}
				machine.getOutput().add(event);
			} else {
				//DRM tag found copy to result and continue
				event = reader.nextEvent();
				// The original start event was consumed above and is not written; only this newly
				// built element goes out.
				XMLEvent outEvent = getXMLEventFactory().createStartElement(GeneralXMLProcessor.DRM_TAG, null, null);
				machine.getOutput().add(outEvent);

				this.next = createInBetweenState();
				break;
			}
		}
	}

	@Override
	protected ReadingState createInBetweenState() {
		InBetweenState inBetweenState = new DRMInBetweenState(machine); 
		inBetweenState.setWhenComplete(this);
		return inBetweenState;
	}

}
