package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.GenericNormalizerValue;

/**
 * GenericNormalizerValueImpl used by the GenericNormalizerImpl class, this is just a
 * list of input values that should be converted to an output value.
 * 
 *
 */
public class GenericNormalizerValueImpl 
implements GenericNormalizerValue {
	
	private List<String> inputValues;
	private String outputValue;
	
	public String normalize(final String input, final boolean ignoreCase) {
		String normalized = input;
		// With ignoreCase, the input must not be null. The inputValues field is replaced by
		// lowercased copies on each call; the list passed to setInputValues is left as it was.
		if (ignoreCase) {
			List<String> replacedValues = new ArrayList<String>();
			normalized = input.toLowerCase();
			for (String value: inputValues) {
				value = value.toLowerCase();
				replacedValues.add(value);
			}
			inputValues = replacedValues;
		}
		// List.contains uses equals, so only whole-value matches count. Returning null tells
		// GenericNormalizerImpl there was no match.
		if (inputValues.contains(normalized)) {
			return outputValue;
		} else {
			return null;
		}
	}
	public void setInputValues(List<String> inputValues) {
		this.inputValues = inputValues;
	}
	public void setOutputValue(String outputValue) {
		this.outputValue = outputValue;
	}
}
