package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.Iterator;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

/**
 * Copies a header's events to the output. Each text and attribute value is handed to the machine
 * together with its enclosing tag path.
 */
public class HeaderState extends ReadingState {
	/**
	 * Shared by all instances, so changing it affects every header state.
	 */
	public static int MAX_EVENTS_PER_HANDLE = 5;
	private int headerCount;
	private ReadingState whenComplete;
	private Stack<String> tagStack = new Stack<String>();

	public HeaderState(ReadingStateMachine machine) {
		this.name = "Header";
		this.machine = machine;
		headerCount = 0;
	}

	@Override
	public ReadingState next() {
		// headerCount is 0 before handle has run, so calling next first returns whenComplete at
		// once.
		if (headerCount == 0) {
			return whenComplete;
		} else {
			return this;
		}
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		int events = 0;
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			events++;
			machine.getOutput().add(event);
			if (event.isStartElement()) {
				tagStack.push(event.asStartElement().getName().getLocalPart());
				publishAttributes(event.asStartElement(), result);
			}
			// The size check makes an end tag with an empty stack a no-op instead of an
			// EmptyStackException.
			if (event.isEndElement() && tagStack.size()>0) {
				tagStack.pop();
			}
			if (event.isCharacters()) {
				handleHeaderTextOrAttribute(tagStack, event.asCharacters().getData(), result);
			}
			if (isStartOf(event, GeneralXMLProcessor.HEADER_TAG)) {
				// Counting nested header tags means only the outermost header end finishes the
				// state.
				headerCount = headerCount + 1;
			}
			if (isEndOf(event, GeneralXMLProcessor.HEADER_TAG)) {
				headerCount = headerCount - 1;
				if (headerCount == 0) {
					break;
				}
			}
			//handle only a limited number of events per call
			if (events>MAX_EVENTS_PER_HANDLE) {
				// The test is strictly greater, so up to MAX_EVENTS_PER_HANDLE + 1 events, 6 by
				// default, are read per call.
				break;
			}
		}
	}

	private void publishAttributes(StartElement start, ProcessingResult result) {
		Iterator<Attribute> iter = start.getAttributes();
		while(iter.hasNext()) {
			Attribute attr = iter.next();
			// The attribute name is pushed only while its value is handled, so the handler sees it
			// as the innermost path element. The pop restores the element path.
			tagStack.push(attributeNameForTagStack(attr.getName()));
			handleHeaderTextOrAttribute(tagStack, attr.getValue(), result);
			tagStack.pop();
		}
	}

	/**
	 * @param attributeName
	 * @return a representation of the attribute that can be used as the header key in the tagstack.
	 * This implementation returns the local part of the name of the attribute QName, if this is not
	 * what you want you can override this method to compose this name by some other means
	 */
	protected String attributeNameForTagStack(QName attributeName) {
		return attributeName.getLocalPart();
	}

	protected void handleHeaderTextOrAttribute(Stack<String> tagStack,String attributeValue, ProcessingResult result) {
		machine.handleHeaderText(tagStack, attributeValue, result);
	}

	public void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}
	
	public Stack<String> getTagStack() {
		return tagStack;
	}
}
