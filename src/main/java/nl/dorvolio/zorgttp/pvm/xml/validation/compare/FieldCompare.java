/*
 * Contract for a check that answers true or false for one record context.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.compare;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public interface FieldCompare {
	public boolean compare(PseudonimizationRecordContext pc);
}
