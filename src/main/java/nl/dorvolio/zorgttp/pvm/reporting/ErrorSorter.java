/*
 * Serves sorted, optionally capped copies of the error list that sits under "errors" in the report
 * context. addContribution must run first: it registers this sorter in the context under "sorter"
 * and keeps that context, which every sorting method reads. Each getter builds a comparator, sorts
 * a fresh copy and then applies the per-code limit.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public class ErrorSorter implements ReportContributor {

    public static final String REPORT_KEY = "sorter";

    private Map<String, Object> reportContext;

    /**
     * Passed to ErrorCodeComparator so that errors with equal codes are further ordered by line.
     */
    private boolean comparePerLine = true;

	/**
	 * The default treats every pair as equal. Because Collections.sort is stable, getErrorsSorted
	 * returns the errors in their original order until a comparator is set.
	 */
	private Comparator<ValidationDescription> customComparator = new Comparator<ValidationDescription>() {
		@Override
		public int compare(ValidationDescription o1, ValidationDescription o2) {
			return 0;
		}
	};

    public void setComparePerLine(boolean comparePerLine) {
        this.comparePerLine = comparePerLine;
    }
    /**
     * Maximum errors kept per code. Any negative value, the default, turns limiting off, and zero
     * still keeps one error per code.
     */
    private int limit = -1;

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        reportContext.put(REPORT_KEY, this);
        this.reportContext = reportContext;
        return REPORT_KEY;
    }

    /**
     * Returns the errors sorted by error code.
     */
    public List<ValidationDescription> getErrorsSortedByErrorCode() {
        return sortedErrors(new ErrorCodeComparator(comparePerLine));
    }

    public List<ValidationDescription> getErrorsSortedBySourceReference() {
        return sortedErrors(new SourceReferenceComparator());
    }

    public List<ValidationDescription> getErrorsSortedByLineNumber() {
        return sortedErrors(new LineNumberComparator());
    }

	public List<ValidationDescription> getErrorsSorted() {
		return sortedErrors(customComparator);
	}
	
    public List<ValidationDescription> sortedErrors(Comparator<ValidationDescription> comparator) {

        List<ValidationDescription> errorsInput = getErrorList();
        // The copy keeps the sort from reordering the list held in the report context.
        List<ValidationDescription> errorsCopy = new ArrayList<ValidationDescription>(errorsInput);
        return sortAndLimitedErrorsPerCode(errorsCopy, comparator);
    }

    @SuppressWarnings("unchecked")
    private List<ValidationDescription> getErrorList() {
        return (List<ValidationDescription>) reportContext.get("errors");
    }

    private List<ValidationDescription> sortAndLimitedErrorsPerCode(List<ValidationDescription> errorsInput, Comparator<ValidationDescription> comparator) {
        Collections.sort(errorsInput, comparator);
        if (limit < 0) {
            return errorsInput;
        }
        List<ValidationDescription> limitedErrors = new ArrayList<ValidationDescription>();
        Iterator<ValidationDescription> iterator = errorsInput.iterator();
        // Counts runs of adjacent equal codes, so the cap works per code only when the comparator
        // groups codes together; with limit 2, codes 5,5,5,7 become 5,5,7.
        if (iterator.hasNext()) {
            int errorsPerCodeCount = 1;
            ValidationDescription currentError = iterator.next();
            limitedErrors.add(currentError);
            while (iterator.hasNext()) {
                ValidationDescription error = iterator.next();
                if (error.getCode() == currentError.getCode()) {
                    if (errorsPerCodeCount < limit) {
                        limitedErrors.add(error);
                        errorsPerCodeCount++;
                    }
                } else {
                    currentError = error;
                    errorsPerCodeCount = 1;
                    limitedErrors.add(error);
                }
            }
        }
        return limitedErrors;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setCustomComparator(
            Comparator<ValidationDescription> customComparator) {
        this.customComparator = customComparator;
    }
}
