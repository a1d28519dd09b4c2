/*
 * Passes a record count only when it is non-zero.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

/**
 * The number of records does not==0
 */
public class NoRecordsValidator extends MatchingRecordCountValidator {
	
	@Override
	protected boolean compareValues(long expected, long actual) {
		// The expected count is ignored.
		return actual != 0L; 
	}

	@Override
	public void setExpected(long expected) {
		// Setting an expected count is always refused.
		throw new IllegalArgumentException("More than zero records expected.");
	}
	
}
