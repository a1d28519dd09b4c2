/*
 * Returns an array of strings for each given record context.
 */
package nl.dorvolio.zorgttp.pvm.xml;

public interface PseudonymLineIDGenerator {
	
	public String[] next(PseudonimizationRecordContext recordContext);

}
