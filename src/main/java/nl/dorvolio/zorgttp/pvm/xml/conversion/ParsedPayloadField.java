/*
 * Bundles a field's raw text with its definition and a mask, exposing the masked value and the
 * element tag with any built-in: prefix removed.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class ParsedPayloadField {
	
	String rawValue;
	FieldMaskingFixedPositionXMLEventReader.Mask mask;
	FixedLengthField fieldDefinition;

	public String getTag() {
		String tag = fieldDefinition.getTag();
		if (tag.startsWith("built-in:")) {
			tag = tag.substring("built-in:".length());
		}
		return tag;
	}
	
	public boolean isIgnore() {
		// An empty tag counts as ignored as well, matching ParsedField, which emits no events for
		// it.
		return (fieldDefinition.isIgnore()||"".equals(fieldDefinition.getTag()));
	}

	public String getMaskedValue() {
		return mask.apply(rawValue);
	}
	
	public FixedLengthField getFieldDefinition() {
		return fieldDefinition;
	}

	public FieldMaskingFixedPositionXMLEventReader.Mask getMask() {
		return mask;
	}

	public String getRawValue() {
		return rawValue;
	}

	
	
}
