package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.xml.std.AbstractDateValidator;

/**
 * The date needs to be later or equal to the date provided to
 * the validator.
 */
public class MinDateValidator extends AbstractDateValidator {

	public MinDateValidator(String minDate) {
		super(minDate);
	}
	
	/**
	 * True when the compared date equals the minimum or lies after it, so the boundary date itself
	 * passes.
	 */
	public boolean isNewer(String comparedDateString) {
		DateCompareResult result = compare(comparedDateString);
		return (result.equals(DateCompareResult.AFTER) || result.equals(DateCompareResult.EQUAL));
	}
}
