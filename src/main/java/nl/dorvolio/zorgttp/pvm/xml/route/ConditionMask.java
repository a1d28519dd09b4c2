package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.BlankingMask;

/**
 * Conditional value masker or blanker.
 * this mask tests a test contition of the original value holds.
 *
 */
public class ConditionMask implements FieldMaskingFixedPositionXMLEventReader.Mask {
	/** should we use ignorecase for comparison, default is false. */
	boolean ignoreCase = false;
	/** value to compareTo. */
	String compareValue;
	/** regular expression to test value agains. */
	String regex;
	/** mask to handle this value when contition holds. */
	private FieldMaskingFixedPositionXMLEventReader.Mask when;
	/** otherwise mask to apply when the condition does not hold. */
	private FieldMaskingFixedPositionXMLEventReader.Mask otherwise;
	/**
	 * constructor.
	 */
	public ConditionMask() {
		// Without setOtherwise, values that fail the condition go to a BlankingMask set to blank
		// with spaces and keep no characters.
		final BlankingMask blankEntirely = new BlankingMask();
		blankEntirely.setBlanks(" ");
		blankEntirely.setCharactersToKeep(0);
		this.otherwise = blankEntirely;
 }

	/** {@inheritDoc} */
	@Override
	public String apply(String value) {
		// when has no default, so it must be set whenever the condition can hold.
		if (conditionHolds(value)) {
			return when.apply(value);
		} else {
			return otherwise.apply(value);
		}
	}
	/**
	 *  test using condition for the comparison.
	 * @param value the value to compare with
	 * @return the result of the comparison between compareValue and given value.
	 */
	protected boolean conditionHolds(final String value) {
		// regex takes precedence over compareValue. With neither set the condition is false and
		// otherwise always applies. ignoreCase only affects compareValue; a regex needs (?i)
		// instead.
		if (regex != null) {
			return valueMatches(regex, value);
		} else if (compareValue != null) {
			if (ignoreCase) {
				return valueEqualsIgnoreCase(compareValue, value);
			} else {
				return valueEquals(compareValue, value);
			}
		}
		return false;
	}
	/** handler used for equals comparison. */
	protected boolean valueEquals(final String reference, final String value) {
		return reference.equals(value);
	}
	/** handler used for equalsignorecase comparison. */
	protected boolean valueEqualsIgnoreCase(final String reference, final String value) {
		return reference.equalsIgnoreCase(value);
	}
	/** handler used for regex comparison. */
	protected boolean valueMatches(final String regex, final String value) {
		// The whole value must match, so regex "12" does not match "123". A null value throws
		// NullPointerException here, while the equals variants just return false.
		return value.matches(regex);
	}
	/**
	 * set the value to compare with.
	 * @param compareValue the compareValue to set
	 */
	public void setCompareValue(final String compareValue) {
		this.compareValue = compareValue;
	}
	/**
	 * ignore case or not.
	 * @param ignoreCase ignore case during string compare
	 */
	public void setIgnoreCase(final boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	/**
	 * set the regular expression to match against.
	 * @param regex the regular expression to use for matching
	 */
	public void setRegex(final String regex) {
		this.regex = regex;
	}
	/**
	 * masker when condition does hold.
	 * @param when the masker to use
	 */
	public void setWhen(final FieldMaskingFixedPositionXMLEventReader.Mask when) {
		this.when = when;
	}
	/**
	 * masker when condition does not hold.
	 * @param otherwise the mask to apply on value when condition does not hold
	 */
	public void setOtherwise(FieldMaskingFixedPositionXMLEventReader.Mask otherwise) {
		this.otherwise = otherwise;
	}
}
