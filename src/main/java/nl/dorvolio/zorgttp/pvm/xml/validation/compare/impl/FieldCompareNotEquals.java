/*
 * Negates the equality check, so a missing field (null value) yields true here.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation.compare.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class FieldCompareNotEquals extends FieldCompareEquals {

	@Override
	public boolean compare(PseudonimizationRecordContext pc) {
		return !super.compare(pc);
	}

}
