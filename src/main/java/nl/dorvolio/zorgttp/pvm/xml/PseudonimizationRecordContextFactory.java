/*
 * Supplies new record contexts, one per createRecordContext call.
 */
package nl.dorvolio.zorgttp.pvm.xml;

public interface PseudonimizationRecordContextFactory {
	
	public PseudonimizationRecordContext createRecordContext();

}
