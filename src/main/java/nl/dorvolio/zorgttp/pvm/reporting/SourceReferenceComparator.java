package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Orders errors by their source reference as text, then by their additional source reference.
 */
public class SourceReferenceComparator implements Comparator<ValidationDescription> {

	@Override
	public int compare(ValidationDescription left, ValidationDescription right) {
		int result = compare(left.getSourceRef(), right.getSourceRef());
		return result != 0 ? result : compare(left.getAdditionalSourceRef(), right.getAdditionalSourceRef());
	}

	private int compare(String left, String right) {
		if (left == null || right == null) {
			// Null sorts before any text; when both are null they count as equal, so the
			// additional reference decides.
			return left == null ? (right == null ? 0 : -1) : 1;
		}
		return left.compareTo(right);
	}
}
