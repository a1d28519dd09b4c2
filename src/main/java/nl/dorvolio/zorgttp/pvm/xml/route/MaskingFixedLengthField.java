package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;

/**
 * field which can house a mask subclass.
 *
 */
public class MaskingFixedLengthField extends FixedLengthField {
	/** mask attribute. */
	private FieldMaskingFixedPositionXMLEventReader.Mask mask = new FieldMaskingFixedPositionXMLEventReader.PassThroughMask();
	/**
	 * @param mask the mask to set
	 */
	public void setMask(FieldMaskingFixedPositionXMLEventReader.Mask mask) {
		// Defaults to PassThroughMask; passing null removes that default, and getMask then returns
		// null.
		this.mask = mask;
	}

	/**
	 * @return the mask
	 */
	public FieldMaskingFixedPositionXMLEventReader.Mask getMask() {
		return mask;
	}
}
