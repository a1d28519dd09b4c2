package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.List;

/**
 * The layout of one kind of fixed-length line: the key that selects it and its fields in line order.
 */
public class LineFormatSpecifier {

	private String key;

	private List<FixedLengthField> fields;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<FixedLengthField> getFields() {
		return fields;
	}

	public void setFields(List<FixedLengthField> fields) {
		this.fields = fields;
	}
}
