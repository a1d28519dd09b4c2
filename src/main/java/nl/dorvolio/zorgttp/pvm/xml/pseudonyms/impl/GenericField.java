/*
 * Resolves a record field's name and returns its value after a chain of manipulators. getValue
 * gets the name from getName, reads that value from the record context, then passes it through
 * each manipulator in list order.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier;

import org.apache.log4j.Logger;

public class GenericField {

	private static final Logger logger = Logger.getLogger(GenericField.class);

	private String label;
	private FieldSelector fieldSelector;
	private List<Justifier> manipulators;

	/**
	 * A fixed label takes priority over the field selector. With neither set, an error is logged
	 * and null is returned as the name.
	 */
	public String getName(PseudonimizationRecordContext pseudonimizationRecordContext) {
		String name = null;
		if (label == null) {
			if (fieldSelector != null) {
				name = fieldSelector.getField(pseudonimizationRecordContext);
			} else {
				logger.error("No label and no fieldSelector defined.");
			}
		} else {
			name = label;
		}
		return name;
	}

	public String getValue(PseudonimizationRecordContext pseudonimizationRecordContext) {
		String value = pseudonimizationRecordContext.getValue(getName(pseudonimizationRecordContext));
		// Each justifier gets the previous one's output. The list must be set before this is
		// called, because the loop does not check for null.
		for (Justifier justifier: manipulators) {
			value = justifier.justify(value);
		}
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setFieldSelector(FieldSelector fieldSelector) {
		this.fieldSelector = fieldSelector;
	}

	public void setManipulators(List<Justifier> manipulators) {
		this.manipulators = manipulators;
	}
}
