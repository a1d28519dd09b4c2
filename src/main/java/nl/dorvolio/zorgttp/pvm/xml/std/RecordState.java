/*
 * Reads one record. The start tag's attributes and the leading pseudonym-input fields fill a
 * record context; those fields are not written to output. A new Record start tag, with an optional
 * lineID, is then written, followed by a copy of the data element. The context goes to the
 * machine, and the remaining events up to and including the record end tag are copied. Afterwards,
 * next() returns an in-between state that falls back to PVMInputState.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class RecordState extends ReadingState {

	/**
	 * Maps the local names of built-in input elements to the labels their text is stored under. A
	 * SOURCE_VALUE element that is not in the map takes its label from its label attribute
	 * instead.
	 */
	protected Map<String,String> labelForBuiltins;
	
	public RecordState(ReadingStateMachine m) {
		this.name = "RecordState";
		this.machine = m;
		
		labelForBuiltins = new HashMap<String, String>();
		labelForBuiltins.put(GeneralXMLProcessor.BSN_TAG.getLocalPart(), "built-in:BSN");
		labelForBuiltins.put("Birthdate", "built-in:dateOfBirth");
		labelForBuiltins.put("Name", "built-in:name");
		labelForBuiltins.put("Initials", "built-in:initials");
		labelForBuiltins.put("Firstname", "built-in:firstName");
		labelForBuiltins.put("Gender", "built-in:gender");
		labelForBuiltins.put("Address", "built-in:street");
		labelForBuiltins.put("City", "built-in:city");
		labelForBuiltins.put("Postalcode", "built-in:postalCode");		
	}
	
	public ReadingState next() {
		InBetweenState inBetweenState = new InBetweenState(machine);
		inBetweenState.setWhenComplete(new PVMInputState(machine));
		return inBetweenState;
	}

	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// nextTag skips whitespace, so the record start tag must be the first tag read;
		// asStartElement fails if an end tag comes first.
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
		@SuppressWarnings("unchecked")
		Iterator<? extends Namespace> namespaces = startRecordTag.asStartElement().getNamespaces();
						
		processPseudonymInput(reader, pc);
		processDataElement(reader, pc.getPseudonymLineID(), namespaces);
		// This runs after the data element is already in the output buffer, and before the
		// trailing events and the record end tag are added.
		machine.handleSingleRecord(pc, result);
		
		processTrailingSection(reader);
	}

	private void processTrailingSection(XMLEventReader reader) throws XMLStreamException {
		XMLEvent event = reader.peek(); 
		while (!isEndOf(event, GeneralXMLProcessor.RECORD_TAG)) {
			event = reader.nextEvent();
			machine.getOutput().add(event);
			event = reader.peek();
		}
		event = reader.nextEvent(); // pick up the end tag for the RECORD
		machine.getOutput().add(event);
	}

	private void processPseudonymInput(XMLEventReader reader, PseudonimizationRecordContext pc) throws XMLStreamException {
		XMLEvent event;
		event = reader.peek();
		while (!event.isStartElement()) { 
			reader.nextEvent();	// eat all whitespace
			event = reader.peek();
		}
		// Each element before the data element is read as one field. For an element with no label
		// only its start tag is consumed, and non-start events are then skipped, so its nested
		// children are read as fields themselves.
		while (!isStartOf(event, GeneralXMLProcessor.DATA_TAG)) {
			XMLEvent start = reader.nextEvent();
			String tagName = start.asStartElement().getName().getLocalPart();
			String label = labelForBuiltins.get(tagName);
			if (label == null && tagName.equals(GeneralXMLProcessor.SOURCE_VALUE_TAG.getLocalPart())) {
				label = start.asStartElement().getAttributeByName(GeneralXMLProcessor.LABEL_ATTRIBUTE).getValue();
			}
			if (label != null) {
				// For birthdate fields, an optional pattern attribute is passed to the context so
				// it knows how to read the date text.
				if ("built-in:dateOfBirth".equals(label)) {
					Attribute attPattern = start.asStartElement().getAttributeByName(new QName("pattern"));
					if (attPattern != null) {
						((DefaultPseudonimizationRecordContext)pc).setBirthDatePattern(attPattern.getValue());
					}
				}
				pc.setValue(label, reader.getElementText());
			}
			event = reader.peek();
			while (!event.isStartElement()) {
				// eat all non-start elements
				reader.nextEvent();
				event = reader.peek();
			}
		}
	}

	private void processDataElement(XMLEventReader reader, String lineID,
			Iterator<? extends Namespace> namespaces) throws XMLStreamException {
		List<Attribute> atts = new ArrayList<Attribute>();
		if (lineID != null) {
			atts.add(getXMLEventFactory().createAttribute("lineID", lineID));
		}
		// The Record element is rebuilt without the source record's attributes; only lineID is
		// added, and only when the line ID is not null.
		machine.getOutput().add(getXMLEventFactory().createStartElement(new QName("Record"), atts.iterator(), namespaces));
		
		// copy the start tag of the data element
		XMLEvent event = reader.nextEvent();
		machine.getOutput().add(event);
		event = reader.peek();
		while (!event.isStartElement() && !event.isEndElement()) {
			event = reader.nextEvent();
			machine.getOutput().add(event); 
			event = reader.peek();
		}
		// Each child of the data element is copied as its start tag plus exactly one following
		// event, usually the text. The loop below then copies the child's end tag and any
		// whitespace up to the next start tag or the data end tag.
		while (!isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
			XMLEvent start = reader.nextEvent();
			String tagName = start.asStartElement().getName().getLocalPart();
			if (tagName != null) {
				machine.getOutput().add(start);
				event = reader.nextEvent();
				machine.getOutput().add(event); // print the content
			}
			event = reader.peek();
			while (!event.isStartElement() && !isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
				// eat all non-start elements except the end of data tag
				event = reader.nextEvent();
				machine.getOutput().add(event); // print the whitespace
				event = reader.peek();
			}
		}
	}

}
