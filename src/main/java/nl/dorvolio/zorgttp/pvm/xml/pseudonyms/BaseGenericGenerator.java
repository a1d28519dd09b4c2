/*
 * Turns a configured list of fields from one record into a pseudonym and leaves the final
 * formatting to subclasses through empty() and build(). generate() runs a fixed chain of gates: an
 * optional FieldCompare check, a non-empty label list, presence of every field, and validity of
 * every field within the configured scope. Only a record that passes all of them has its field
 * values concatenated in label order and handed to build(). The setters are meant to be called
 * before generate(), and setDrmlabel checks the label with GeneratorFormat as it is set.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.apache.log4j.Logger;

public abstract class BaseGenericGenerator implements PseudonymGenerator {
	private static final Logger LOGGER = Logger.getLogger(BaseGenericGenerator.class);

	private List<GenericField> labels;
	private FieldCompare fieldCompare 		= null;
	private boolean onlyIfProvided 			= true;
	private PseudonimizationScope scope		= PseudonimizationScope.DEFAULT_SCOPE;
	protected String sectorSalt;
	protected String drmlabel;

	@Override
	public String generate(PseudonimizationRecordContext pc) {
		// A configured comparison that rejects the record yields null before any label is looked
		// at.
		if ((fieldCompare != null) && (fieldCompare.compare(pc) == false)) return null;

		if ((labels == null) || (labels.size() == 0)) {
			LOGGER.error(  "No labels found."  );
			return null;
		}

		// Presence is checked before validity, so a record with one missing and one invalid field
		// follows onlyIfProvided instead of getting empty().
		if (hasMissingValues(pc)) return (onlyIfProvided ? null : empty());

		if (!allValid(pc)) return empty();

		return build(computeBasis(pc));
	}

	protected abstract String empty();
	protected abstract String build(String basis);
	
	private boolean allValid(PseudonimizationRecordContext context) {
		boolean value = true;
		// Stops at the first field that is not valid in the configured scope.
		for (int i = 0; (i < labels.size()) && (value); i++) value = context.isValueValid( labels.get(i).getName(context), scope );
		return value;
	}

	
	private boolean hasMissingValues(PseudonimizationRecordContext context) {
		boolean hasMissing = false;
		// Stops at the first field the record does not provide.
		for (int i = 0; (i < labels.size()) && (!hasMissing); i++) hasMissing = !(context.isValueProvided(labels.get(i).getName(context)));
		return hasMissing;
	}

	
	private String computeBasis(PseudonimizationRecordContext context) {
		StringBuilder cBasis = new StringBuilder();
		// No separator is added, so values "12" and "3" give the same basis "123" as "1" and "23".
		for (GenericField label : labels) cBasis.append( label.getValue(context) );
		return cBasis.toString();
	}

	public void setLabels(List<GenericField> labels) {
		this.labels = labels;
	}

	public void setFieldCompare(FieldCompare fieldCompare) {
		this.fieldCompare = fieldCompare;
	}

	public void setOnlyIfProvided(boolean onlyIfProvided) {
		this.onlyIfProvided = onlyIfProvided;
	}
	
	public void setScope(PseudonimizationScope scope) {
		this.scope = scope;
	}

	public void setSectorSalt(String sectorSalt) {
		this.sectorSalt = sectorSalt;
	}
	
	public void setDrmlabel(String drmlabel) {
		GeneratorFormat.validateDrmLabel(drmlabel);
		this.drmlabel = drmlabel;
	}
}
