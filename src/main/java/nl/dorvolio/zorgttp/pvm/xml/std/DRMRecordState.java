/*
 * Reads one DRM record. Source ref and type from the Record start tag go into a new record
 * context, and pseudonym values from the Pseudonyms section fill it. The record is rewritten as a
 * Record element carrying only a lineID attribute, with its Data children copied. The context goes
 * to the state machine for validation and pseudonym output, then the rest of the record is copied
 * through its end tag. Helpers consume events strictly in document order, each expecting the
 * reader where the previous one stopped.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

// code specifically to handle 'Record' nodes (always first node)
class DRMRecordState extends ReadingState {
	public static final String PSEUDONYMS_TAG = "Pseudonyms";
	public static final String PSEUDONYM_TAG = "Pseudonym";
	public static final QName DRM_LABEL_ATT = new QName("label");
	public static final QName PSEUDONYM_TYPE_ATT = new QName("type");
	/**
	 * State returned by next once the record has been read; null until setWhenComplete is called.
	 */
	ReadingState whenComplete = null;

	public DRMRecordState(ReadingStateMachine machine) {
		this.machine = machine;
		this.name = "DRMRecordState";
	}

	@Override
	public ReadingState next() {
		return whenComplete;
	}

	public void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}

	/**
	 * Builds the context key for a pseudonym: type "BSN" with no label gives "BSN", and with label
	 * "x" gives "BSN_x".
	 */
	protected String convertToLabel(String type, String label) {
		return label == null ? type : type+"_"+label;
	}
	
	/** 
	 *  is one of:
		<Record sourceRef="100" type="03">
		<Pseudonyms>
			<Pseudonym type="BSN">pseudonym1</Pseudonym>
			<Pseudonym type="UZI">pseudonym2</Pseudonym>
		</Pseudonyms>
		<AGB>00000000</AGB>
		...rest of normal PVM record
		</Record>
	*/
	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// nextTag skips whitespace up to the Record start tag. That original tag is not copied, so
		// its attributes do not reach the output.
		XMLEvent startRecordTag = reader.nextTag();
		PseudonimizationRecordContext pc = machine.createRecordContext();

		Attribute attSourceRef = startRecordTag.asStartElement().getAttributeByName(GeneralXMLProcessor.SOURCE_REF_ATTRIBUTE);
		if (attSourceRef != null) {
			pc.setSourceRef(attSourceRef.getValue());
		}
		Attribute attType = startRecordTag.asStartElement().getAttributeByName(GeneralXMLProcessor.TYPE_ATTRIBUTE);
		if (attType != null) {
			pc.setType(attType.getValue());
		}

		processPseudonymsSection(reader, pc);
		processDataElement(reader, pc.getPseudonymLineID());
		machine.handleSingleRecord(pc, result);
		processTrailingSection(reader);
	}

	/**
	 * Copies every event up to and including the Record end tag, which takes in the Data end tag
	 * left by processDataElement and anything after Data.
	 */
	private void processTrailingSection(XMLEventReader reader) throws XMLStreamException {
		XMLEvent event = reader.peek();
		while (!isEndOf(event, GeneralXMLProcessor.RECORD_TAG)) {
			event = reader.nextEvent();
			machine.getOutput().add(event);
			event = reader.peek();
		}
		// pass on end record
		event = reader.nextEvent();
		machine.getOutput().add(event);
	}

	private void processPseudonymsSection(XMLEventReader reader, PseudonimizationRecordContext pc) throws XMLStreamException {
		XMLEvent event = reader.peek();

		// throw away to first start tag
		while (!event.isStartElement()) { 
			reader.nextEvent();
			event = reader.peek();
		}

		// Without a Pseudonyms section the reader stays on the first child start tag, ready for
		// processDataElement.
		if (isStartOf(event, PSEUDONYMS_TAG)) {
			event = reader.nextEvent();
			processPseudonyms(reader, pc);
			event = reader.peek();
			// skip rest of section
			while (!isEndOf(event, PSEUDONYMS_TAG)) {
				event = reader.nextEvent();
				machine.getOutput().add(event);
				event = reader.peek();
			}
			// pass on end pseudonyms tag
			event = reader.nextEvent();
			event = reader.peek();
		}
	}

	private void processPseudonyms(XMLEventReader reader, PseudonimizationRecordContext pc) throws XMLStreamException {
		XMLEvent event = advanceUptoNextStartOrEndElement(reader);

		// Stops at the first start or end element that is not a Pseudonym start, normally the
		// Pseudonyms end tag. Non-element events between entries are discarded.
		while (isStartOf(event, PSEUDONYM_TAG)) {
			// figure out type
			XMLEvent start = reader.nextEvent();
			String label = null;
			// The type attribute is read unconditionally; the label attribute is optional.
			String type = start.asStartElement().getAttributeByName(PSEUDONYM_TYPE_ATT).getValue();
			if (start.asStartElement().getAttributeByName(DRM_LABEL_ATT) != null) {
				label = start.asStartElement().getAttributeByName(DRM_LABEL_ATT).getValue();
			}
			String value = reader.getElementText();
			pc.setValue(convertToLabel(type, label), value);
			// throw away end, unless getElementText already consumed it
			if (isEndOf(reader.peek(), PSEUDONYM_TAG)) {
				reader.nextEvent();
			}
			event = advanceUptoNextStartOrEndElement(reader);
		}
	}

	/**
	 * Discards text, whitespace and other non-element events, then returns the next start or end
	 * element without consuming it.
	 */
	private XMLEvent advanceUptoNextStartOrEndElement(XMLEventReader reader) throws XMLStreamException {
		XMLEvent event = reader.peek();
		while (!event.isEndElement() && !event.isStartElement()) {
			reader.nextEvent();
			event = reader.peek();
		}
		return event;
	}

	private void processDataElement(XMLEventReader reader, String lineID) throws XMLStreamException {
		List<Attribute> atts = new ArrayList<Attribute>();
		if (lineID != null) atts.add(getXMLEventFactory().createAttribute("lineID", lineID));

		// Stands in for the original Record start and carries only lineID, which is left out when
		// the line ID is null.
		machine.getOutput().add(getXMLEventFactory().createStartElement(new QName("Record"), atts.iterator(), null));
		// From here every event up to and including the Data start tag is copied.
		XMLEvent event = reader.nextEvent();
		machine.getOutput().add(event);
		// white space may precede the start of the data element
		while (!isStartOf(event, GeneralXMLProcessor.DATA_TAG)) {
			event = reader.nextEvent();
			machine.getOutput().add(event);
		}
		event = reader.peek();

		// allow for some white space and floating nodes
		while (!(event.isStartElement() || event.isEndElement())) {
			event = reader.nextEvent();
			machine.getOutput().add(event);
			event = reader.peek();
		}

		// Each pass copies one child start tag, the single event after it (its text, or its end
		// tag when empty), then everything up to the next start tag or the Data end tag. Children
		// are therefore expected to be flat text elements. The Data end tag itself is left
		// unconsumed.
		while (!isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
			// handle start
			XMLEvent start = reader.nextEvent();
			String tagName = start.asStartElement().getName().getLocalPart();
			if (tagName != null) {
				machine.getOutput().add(start);
				// pass on left over white space
				event = reader.nextEvent();
				machine.getOutput().add(event);
			}

			event = reader.peek();
			// Write other junk that is between startvalue and end value
			while (!(event.isStartElement() || isEndOf(event, GeneralXMLProcessor.DATA_TAG))) {
				event = reader.nextEvent(); //Add junk
				machine.getOutput().add(event);
				event = reader.peek();
			}
		}
	}
}
