/*
 * Compares one named field of a record context with a configured text value. Both sides are
 * trimmed before the exact, case-sensitive String comparison. A missing field never matches.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.compare.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.apache.log4j.Logger;

public class FieldCompareEquals implements FieldCompare {
	private static final Logger log = Logger.getLogger(FieldCompareEquals.class);
	private String field;
	private String expectedValue;

	public boolean compare(PseudonimizationRecordContext pc) {
		String actualValue = pc.getValue(field);
		// A field absent from the context (null) counts as no match, not as an error.
		if (actualValue == null) {
			return false;
		} else {
			// Trimming here matches the trim done in setValue, so " 12 " equals "12".
			actualValue = actualValue.trim();
			
			boolean valuesEqual = actualValue.equals(expectedValue);
			if(log.isDebugEnabled())
				log.debug("Field "+field+" expected value "+expectedValue+" does"+(valuesEqual?" ":" not ")+"match "+actualValue+".");
			return valuesEqual;
		}
	}

	public String getField() {
		return this.field;
	}

	public void setField(final String field) {
		this.field = field;
	}

	public String getValue() {
		return this.expectedValue;
	}

	public void setValue(final String value) {
		// The value must not be null, because trim() would throw a NullPointerException. If it is
		// never set, equals(null) makes every comparison false.
		this.expectedValue = value.trim();
	}

}
