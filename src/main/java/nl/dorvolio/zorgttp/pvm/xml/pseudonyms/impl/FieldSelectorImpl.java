package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FieldSelectorImpl is a FieldSelector implementation that will compare based on a fieldCompare
 * and return the trueField if the compare was successfull and a false Field otherwise.
 * 
 *
 */
 
public class FieldSelectorImpl implements FieldSelector {
	private static Log log = LogFactory.getLog(FieldSelectorImpl.class);
	private FieldCompare fieldCompare;
	private String trueField;
	private String falseField;
	
	/**
	 * The function getField will compare using the <a href="FieldCompare.html">FieldCompare</a>
	 * class and will return a trueField if the compare returns true and a false Field otherwise.
	 * 
	 * @param pseudonimizationRecordContext
	 * 		The <a href="PseudonimizationRecordContext.html">PseudonimizationRecordContext</a> the
	 * 		tests are executed on.
	 * @return
	 * 		the trueField/falseField is returned according to the comparison result.
	 */
 
	public String getField(PseudonimizationRecordContext pseudonimizationRecordContext) {
		// Both fields are required. If either is missing, the error is logged and null is returned
		// instead of throwing. fieldCompare is only used after this check and must be set.
		if (trueField == null || falseField == null) {
			log.error("Error in setup, both trueField and falseField must have a value");
			return null;
		}
		// The compare is evaluated for each record, so the same selector can pick different fields
		// across records.
		if (fieldCompare.compare(pseudonimizationRecordContext)) {
			log.debug("Returning trueField " + trueField);
			return trueField;
		} else {
			log.debug("Returning falseField " + falseField);
			return falseField;
		}
	}
	public void setFieldCompare(FieldCompare fieldCompare) {
		this.fieldCompare = fieldCompare;
	}
	public void setTrueField(String trueField) {
		this.trueField = trueField;
	}
	public void setFalseField(String falseField) {
		this.falseField = falseField;
	}
}
