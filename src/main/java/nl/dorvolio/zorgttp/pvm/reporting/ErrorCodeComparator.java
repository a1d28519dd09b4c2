/*
 * Orders validation descriptions by ascending numeric code. When per-line comparison is on, ties
 * between equal codes are broken by the line number comparator.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public class ErrorCodeComparator implements Comparator<ValidationDescription> {

    private boolean comparePerLine;

    private LineNumberComparator lineComparator = new LineNumberComparator();

    public ErrorCodeComparator(boolean comparePerLine) {
        this.comparePerLine = comparePerLine;
    }

    @Override
    public int compare(ValidationDescription left, ValidationDescription right) {
        // Negative when left has the lower code, e.g. 12 against 30 gives -18.
        int codeCompare = left.getCode() - right.getCode();
        if (comparePerLine && codeCompare == 0) {
            return lineComparator.compare(left, right);
        }
        return codeCompare;
    }
}
