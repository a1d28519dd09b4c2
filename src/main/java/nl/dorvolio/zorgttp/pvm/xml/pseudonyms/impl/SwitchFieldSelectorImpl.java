/*
 * Chooses a field name by testing the record against a map of named comparisons. The first entry
 * whose FieldCompare returns true gives its key. If there is no map or no entry matches, the
 * configured default is returned.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwitchFieldSelectorImpl
implements FieldSelector {
	
	private static Log log = LogFactory.getLog(SwitchFieldSelectorImpl.class);
	private Map<String, FieldCompare> fieldCompares;
	private String defaultValue;
	
	public void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getField(PseudonimizationRecordContext pseudonimizationRecordContext) {
		if (fieldCompares != null) {
			// The map's own iteration order decides which entry is tried first when several could
			// match.
			for (Map.Entry<String, FieldCompare> e: fieldCompares.entrySet()) {
				if (e.getValue().compare(pseudonimizationRecordContext)) {
					return e.getKey();
				}
			}
		}
		log.debug("no value found. return default value");
		// Null if no default value was configured.
		return defaultValue;
	}
	public void setFieldCompares(Map<String, FieldCompare> fieldCompares) {
		this.fieldCompares = fieldCompares;
	}
}
