/*
 * Builds a pseudonym string from a record context; the constants are field lengths.
 */
package nl.dorvolio.zorgttp.pvm.xml;

public interface PseudonymGenerator {
	
	public static final int LENGTH_PREFIX         = 2;
	public static final int LENGTH_GENERATION     = 1;
	public static final int LENGTH_TYPE           = 1;
	
	public String generate(PseudonimizationRecordContext recordContext);

}
