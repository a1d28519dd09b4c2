/*
 * Chooses, per record context, the name of the field a generator reads.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public interface FieldSelector {
	public String getField(PseudonimizationRecordContext pc);
}
