package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymLineIDGenerator;

/**
 * Default implementation of {@link PseudonymLineIDGenerator} that simply
 * assigns consecutive sequence numbers starting with <b>1</b>.  
 */
public class RecordCounter implements PseudonymLineIDGenerator {
	
	/** Keeps the current value. */
	long value = 1;
	
	/** Get the next sequence number. */
	public String[] next(PseudonimizationRecordContext pc) {
		// The second element is always null. The first is the decimal counter, e.g. "1" on the
		// first call and "2" on the next.
		String[] result = new String[] {""+value,null};
		value++;
		return result;
	}
}
