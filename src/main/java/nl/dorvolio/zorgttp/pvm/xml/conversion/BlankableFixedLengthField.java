package nl.dorvolio.zorgttp.pvm.xml.conversion;

/**
 * A FixedLengthField that will be 'blanked' by default.
 */
public class BlankableFixedLengthField extends FixedLengthField {

	/**
	 * blank is set after super(), overriding any value the parent constructor gave it.
	 */
	public BlankableFixedLengthField() {
		super();
		this.blank = true;
	}

}
