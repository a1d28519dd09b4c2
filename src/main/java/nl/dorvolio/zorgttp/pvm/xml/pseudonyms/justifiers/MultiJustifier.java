/*
 * Chains a configured list of justifiers into one transformation.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import java.util.List;

public class MultiJustifier extends AbstractJustifier {

	List<Justifier> justies;

	@Override
	public String justify(String value) {
		return justify(0, value);
	}

	private String justify(int index, String value) {
		// The recursion applies the last justifier first: for [A, B] the result is
		// A.justify(B.justify(value)), and an empty list returns value unchanged.
		return (index == justies.size()) ? value : justies.get(index).justify(justify(index + 1, value));
	}

	public void setJusties(List<Justifier> justies) {
		this.justies = justies;
	}

}
