/*
 * Turns each record into one fixed-position text line: the parent processor handles the record,
 * then each configured field's value, blanked where the field asks for it, is appended as
 * character events and closed by CRLF. The line goes into the list returned by the parent's own
 * getOutput, while this class's getOutput gives other callers a list that keeps nothing.
 * setSingleLineFormat must be called before any record is handled, since lineFields starts out
 * null.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.AbstractList;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.std.AdditionalSourceRefOnRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

public class DISXMLProcessor extends DefaultGeneralXMLProcessor {

	private final static char BLANK_CHAR = ' ';
	private final static String END_OF_LINE = "\r\n";
	private List<XMLEvent>blackHoleOutputList = new BlackHoleList();
	private List<FixedLengthField> lineFields;
	private XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

	@Override
	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
		// super.getOutput() is called explicitly so that the line reaches the parent's list rather
		// than the discarding list from the override.
		super.handleSingleRecord(pc, result);
		this.addPayloadLine(pc,super.getOutput());
	}

	private void addPayloadLine(PseudonimizationRecordContext pc, List<XMLEvent> out) {
		for (FixedLengthField field : this.lineFields) {
			final String fieldTag = field.getTag();
			final String value =pc.getValue(fieldTag);
			// Fields not marked blank are emitted unchanged, with no padding or truncation to the
			// field length.
			final String payloadContent = (field.isBlank()?createBlankedContent(value, field):value);
			out.add(this.eventFactory.createCharacters(payloadContent));
		}
		out.add(this.eventFactory.createCharacters(END_OF_LINE));
	}

	private String createBlankedContent(final String inputValue, final FixedLengthField field) {
		if (inputValue == null) {
			return null;
		}
		int blankCharacterCount = 0;
		int length = 0;
		StringBuilder builder = null;
		// A length of -1 means the field takes the input's own length.
		if (field.getLength() == -1) {
			builder = new StringBuilder(inputValue.length());
			length = inputValue.length();
		} else {
			builder = new StringBuilder(field.getLength());
			length = field.getLength();
		}
		// Keeps up to getCharactersToKeep characters and pads with spaces up to the length. For
		// example, "123456" with keep 2 and length 8 gives "12" plus six spaces. If keep exceeds
		// the length, the count is negative and no spaces are added.
		if (inputValue.length() <= field.getCharactersToKeep()) {
			builder.append(inputValue);
			blankCharacterCount = length - inputValue.length();
		} else {
			final String inputToKeep = inputValue.substring(0, field.getCharactersToKeep());
			builder.append(inputToKeep);
			blankCharacterCount = length - field.getCharactersToKeep();
		}
		for (int i = 0; i < blankCharacterCount; i++) {
			builder.append(BLANK_CHAR);
		}
		return builder.toString();
	}

	@Override
	public List<XMLEvent> getOutput() {
		return blackHoleOutputList;
	}

	/**
	 * Reports size 0 and drops every add, so whatever is added through getOutput is discarded; get
	 * and remove by index throw.
	 */
	private static class BlackHoleList extends AbstractList<XMLEvent> {

		@Override
		public int size() {
			return 0;
		}
		@Override
		public boolean contains(Object obj) {
			return false;
		}
		@Override
		public XMLEvent get(int index) {
			throw new UnsupportedOperationException("get operation is denied for DIS payload output");
		}
		@Override
		public XMLEvent remove(int index) {
			throw new UnsupportedOperationException("remove operation is denied for DIS payload output");
		}
		@Override
		public boolean add(XMLEvent e) {
			return false;
		}
	}

	public void setSingleLineFormat(LineFormatSpecifier singleLineFormat) {
		this.lineFields=singleLineFormat.getFields();
	}

	/**
	 * Replaces the parent's record context factory with a new one carrying this label.
	 */
	public void setAdditionalSourceRefLabel(String label) {
		AdditionalSourceRefOnRecordContextFactory factory = new AdditionalSourceRefOnRecordContextFactory();
		factory.setAdditionalSourceRefLabel(label);
		super.setRecordContextFactory(factory);
	}


}
