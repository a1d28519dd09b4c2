package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.GenericNormalizerValue;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier;

/**
 * GenericNormalizerImpl is a simple value converter that takes a
 * string as input and will return the normalized value. The configuration
 * for this class is a list of valid values and the expected
 * return value.
 * 
 *
 */

public class GenericNormalizerImpl implements Justifier {
	
	private boolean ignoreCase;
	private List<GenericNormalizerValue> genericNormalizerValues;
	
	/**
	 * The justify function will take the input string and normalize the
	 * value according to the list of GenericNormalizerValue objects. if
	 * a GenericNormalizerValue matches a value of the list inputValues
	 * the outputValue will be return. 
	 * 
	 * @param value
	 * 		The value that should be normalized.
	 * @return
	 * 		If there was a matching GenericNormalizerValue object the outputValue
	 * 		will be return, otherwise the unchanged value.
	 */
	
	@Override
	public String justify(final String value) {
		String normalizedValue = value;
		String tempNormalizedValue; 
		// Each configured value is tried against the original input, not the previous result, and
		// the last match wins. With entries mapping "x" to "1" and then "x" to "2", the result is
		// "2". With no match, the input is returned unchanged.
		for (GenericNormalizerValue genericNormalizerValue: genericNormalizerValues) {
			tempNormalizedValue = genericNormalizerValue.normalize(value, ignoreCase);
			if (tempNormalizedValue != null) {
				normalizedValue = tempNormalizedValue;
			}
		}
		return normalizedValue;
	}
	
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	public void setGenericNormalizerValues(
			List<GenericNormalizerValue> genericNormalizerValues) {
		this.genericNormalizerValues = genericNormalizerValues;
	}
}
