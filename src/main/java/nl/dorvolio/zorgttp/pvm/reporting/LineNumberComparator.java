package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Orders errors by the line number in their source reference ("12" or "12:5"); errors without a
 * line number come first.
 */
public class LineNumberComparator implements Comparator<ValidationDescription> {

	@Override
	public int compare(ValidationDescription left, ValidationDescription right) {
		return Long.compare(lineNumber(left.getSourceRef()), lineNumber(right.getSourceRef()));
	}

	private long lineNumber(String sourceRef) {
		if (sourceRef == null) {
			return -1;
		}
		int end = 0;
		// At most 18 digits are read, so parseLong cannot overflow. For example, "12:5" gives 12
		// and "x3" gives -1.
		while (end < sourceRef.length() && end < 18 && Character.isDigit(sourceRef.charAt(end))) {
			end++;
		}
		return end == 0 ? -1 : Long.parseLong(sourceRef.substring(0, end));
	}
}
