package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.conversion.PayloadField;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.std.rve.RvePseudonimizationRecordContext;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

/**
 * Extends DefaultGeneralXMLProcessor to write the payload fields in the output file
 */
public class RveXmlProcessor extends DefaultGeneralXMLProcessor {

	private List<PayloadField> payloadFields;
	private XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();
	private LineFormatSpecifier lineFormat = null;

	/**
	 * Process one single record. A record that is not yet second pseudonymised is validated and
	 * processed the default way; for a second pseudonymised record only the pseudonyms are added.
	 * The payload line is written in both cases.
	 * @param pc the pseudonymisation record context from the current record
	 * @param result an object to monitor the results of processing the record.
	 */
	@Override
	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
		// The cast holds for contexts from createRecordContext. lineFormat may still be null here.
		boolean isSecondPseuRecord = ((RvePseudonimizationRecordContext) pc).isSecondPseudonimised(lineFormat);

		// Records that are already second pseudonymised skip the validators.
		if ( ! isSecondPseuRecord ) {
			validateRecord( pc, validators, result );
		}

		StringBuilder builder = new StringBuilder();
		processLineIds( pc, builder );

		if ( ! isSecondPseuRecord ) {
			// the default behaviour 
			processSingleRecord( pc, result, builder );
		}
		else {
			// only the pseudonimised fields are added.
			List<String> pseudonyms = retrievePseudonyms(pc, lineFormat);
			processPseudonyms( pseudonyms, builder );
		}

		// A pseudo line is added for every record, whichever branch built it.
		pseudoLines.add(builder.toString());

		addPayloadLine( pc, super.getOutput() );
	}

	/**
	 * Write the list of payload fields in the fixed format to the output file.
	 * @param pc the pseudonymisation record context from the current record
	 * @param out the xml event list for writing the xml representation
	 */
	private void addPayloadLine(PseudonimizationRecordContext pc, List<XMLEvent> out) {
		// payloadFields must be set before the first record. A field whose canProcess is false
		// writes no element.
		for ( PayloadField field : payloadFields ) {
			if ( field.canProcess(pc) ) {
				String payloadContent = field.formattedValue(pc);
				out.add( eventFactory.createStartElement(new QName(field.getTag()), null, null));
				out.add( eventFactory.createCharacters( payloadContent ) );
				out.add( eventFactory.createEndElement(new QName(field.getTag()), null));
			}
		}

		// The line break is written even when no payload field applied, so each record ends one
		// output line.
		XMLEvent endOfLineEvent = eventFactory.createCharacters("\r\n");
		out.add(endOfLineEvent);
	}

	/**
	 * From the pseudonymisation record context, return the list of values of the pseudonymised fields.
	 * @param pc the pseudonymisation record context
	 * @param lineFormat a format specifier that describes the output lines
	 * @return the list of pseudonymised fields for the current record
	 */
	protected List<String> retrievePseudonyms(PseudonimizationRecordContext pc, LineFormatSpecifier lineFormat) {
		List<String> output = new ArrayList<String>();

		// Pairs come out in the map's own iteration order, which sets the order of the returned
		// pseudonyms.
		Iterator keyValuePairs = pc.getLabeledValues().entrySet().iterator();
    	Map.Entry entry = null;
    	for (int i = 0; i < pc.getLabeledValues().size(); i++) {
    		entry = (Map.Entry) keyValuePairs.next();
    		if ( isPseudonymField(entry.getKey().toString(), lineFormat) ) {
    			// Values of pseudonym labels must be Strings, or the cast throws
    			// ClassCastException.
    			output.add((String) entry.getValue());
    		}
    	}

		return output;
	}

	/**
	 * Check if the supplied field is indicated as a pseudonym field in the line format specification.
	 * @param label the name of the field to be tested
	 * @param lineFormat a format specifier that describes the output lines
	 * @return true if the supplied field is a pseudonym field
	 */
	private boolean isPseudonymField (String label, LineFormatSpecifier lineFormat) {
		// Without a format or its field list, every label counts as a pseudonym.
		boolean result = true;
		if (lineFormat != null && lineFormat.getFields() != null) {
			result = false;
			for (FixedLengthField f : lineFormat.getFields()) {
				// A label counts only if some field has the same tag and is flagged as a
				// pseudonym.
				if ( f.getTag().equals(label) && f.isPseudonym() ) {
					result = true;
				}
			}
		}
		return result;
	}


	/**
	 * get a fresh pseudonymsation context
	 * 
	 * @return a fresh pseudonimsation context
	 */
	@Override
	public PseudonimizationRecordContext createRecordContext() {
		return new RvePseudonimizationRecordContext();
	}

	public void setPayloadFields( List<PayloadField> fields ) {
		payloadFields = fields;
	}

	public void setLineFormat(LineFormatSpecifier lineFormat) {
		this.lineFormat = lineFormat;
	}

}
