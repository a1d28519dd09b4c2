package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;

/**
 * Validator that filters data if a patient is opted out. This is determined by
 * a lookup in a registry.
 */
public class OptOutValidator implements PseudonimizationRecordContextValidator {

	/** label under which the outcome of the opt-out check is stored in the context */
	public static String MARK_LABEL = "opt_out:check";

	/** Class that can be extended in order to hook up an opt-out register */
	public static class OptOutRegister {

		/**
		 * Create a query that can find out if a patient is opted out
		 * @param pc pseudonimization record context containing data that identifies patient
		 * @return query instance
		 */
		public OptOutQuery createQuery( PseudonimizationRecordContext pc ) {
			return null;
		}

		public static abstract class OptOutQuery {

			/** 
			 * check if patient has opted out
			 * @return true if patient should be opted out
			 */
			public abstract boolean optOut();
		}
	}
	
	/**
	 * Labels listed here keep their values when a patient is opted out; all other labels are
	 * invalidated.
	 */
	private List<String> labelsToKeep = new LinkedList<String>();

	/**
	 * Every removed label is invalidated once in each scope listed here, by default only
	 * DEFAULT_SCOPE.
	 */
	private List<PseudonimizationScope> scopes = Collections.singletonList(PseudonimizationScope.DEFAULT_SCOPE);
	private DefaultGeneralXMLProcessor processor;
	private OptOutRegister optOutRegister;
	protected String payloadSubstitionElementName = "patientOptOut";

	private ValidationDescriptionFactory factory;
	
	/**
	 * Check if a patient is opted out.
	 * @param query instance that can find out if patient is opted out
	 * @return true if patient is to be opted out
	 */
	public boolean optOut( OptOutRegister.OptOutQuery query ) {
		return query.optOut();
	}

	/**
	 * Determine whether patient has opted out. Data stored under the labeled values
	 * in the context will be filtered out if so. If a processor is set, its output
	 * for the patient is also replaced. 
	 * @param pc pseudonimization record context containing Labeled Values that identify this patient.
	 * @return the result of messageExcludedPatient for an excluded patient, else null
	 */
	@Override
	public ValidationDescription validate( PseudonimizationRecordContext pc ) {

		// optOutRegister must be set before the first record is validated.
		if ( optOut( optOutRegister.createQuery(pc) )) {

			// filter out Labeles value and optionally output data
			invalidateAll( pc );
			// Without a processor only the context values are invalidated, and the XML output is
			// left as it is.
			if ( processor != null ) {
				zapData( pc, processor.getOutput(), processor.getEventFactory() );
			}
			
			// add some debug info to context
			pc.setValue( MARK_LABEL, "excluded" );
			
			// only report text
			return messageExcludedPatient(pc);
		} else {
			// MARK_LABEL is set in both branches, so every validated record carries the outcome.
			// On opt-out it is set only after invalidateAll, so that loop does not touch it.
			pc.setValue( MARK_LABEL, "included" );
		}

		// no message, so OK
		return null;
	}

	/**
	 * Hook to log something when a patient if filtered out. Default is 
	 * returning null.
	 * @param pc pseudonimization record context.
	 * @return validation description to report, null by default
	 */
	protected ValidationDescription messageExcludedPatient(
			PseudonimizationRecordContext pc) {
		return null;
	}

	/**
	 * Remove all contents except the first two XML Events, and then append an empty start / end element
	 * using the payloadSubstitutionElementName defined in the instance.
	 * @param output output list to be filtered.
	 * @param eventFactory factory used to synthesize payload substitute 
	 */
	public void zapData( PseudonimizationRecordContext pc, List<XMLEvent> output, XMLEventFactory eventFactory ) {
		
		// Keep start document and first real element marked in some way
		List<XMLEvent> keep = new LinkedList<XMLEvent>();
		// The output must hold at least two events, or get throws IndexOutOfBoundsException.
		keep.add( output.get(0) );
		keep.add( output.get(1) );
		
		// Clear all events in output list and put what is to be kept on this list
		output.clear();
		output.addAll( keep );	

		// ad synthesized tags instead of the original dropped ones
		if ( payloadSubstitionElementName != null && !payloadSubstitionElementName.isEmpty()) {
			QName tag = new QName(payloadSubstitionElementName);
			output.add( eventFactory.createStartElement(tag, null, null));
			output.add( eventFactory.createEndElement(tag, null));
		}		
	}
	
	/**
	 * invalidate all values registered for the patient <em>except for the labels
	 * that have to be kept</em>. This implies that the caller should make sure that all
	 * value collapsing and converting to residual pseudonyms is done by the encompassing
	 * flow of events. 
	 * @param pc
	 */
	private void invalidateAll(PseudonimizationRecordContext pc) {
		// A label is kept only on an exact match with a list entry.
		for ( String label: pc.getLabeledValues().keySet()) {
			if (!labelsToKeep.contains(label)) {
				for ( PseudonimizationScope scope : scopes ) {
					pc.invalidateValue(label, scope );
				}
			}
		}
	}

	/**
	 * Manually inject Validation Description factory.
	 */
	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	public void setLabelsToKeep(List<String> labelsToKeep) {
		this.labelsToKeep = labelsToKeep;
	}

	public void setScopes(List<PseudonimizationScope> scopes) {
		this.scopes = scopes;
	}

	public void setProcessor(DefaultGeneralXMLProcessor processor) {
		this.processor = processor;
	}

	public void setOptOutRegister(OptOutRegister optOutRegister) {
		this.optOutRegister = optOutRegister;
	}
	
	public void setPayloadSubstitionElementName( String tagName ) {
		this.payloadSubstitionElementName = tagName ;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}
}
