package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;

/**
 * FieldSelector that always selects the one label it was made with.
 */
public class DirectFieldLabelSelector implements FieldSelector {

	private final String label;

	public DirectFieldLabelSelector(String label) {
		this.label = label;
	}

	@Override
	public String getField(PseudonimizationRecordContext pc) {
		// The record context is not used; every record gets this same label.
		return label;
	}

	public String getLabel() {
		return label;
	}
}
