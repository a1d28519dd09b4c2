/*
 * Collects the errors of one run as validators report them, possibly from several threads, and
 * answers the report's questions afterwards. Under one lock, each addErrorDesc updates the
 * per-code occurrence count, the list of kept errors, and the two flags for any error and any
 * fatal error. The error and summary getters hand out new lists, so the report can read while
 * errors are still being added.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurence;

/**
 * The processing result the report is made from. Errors whose code is in the ignore list do not
 * make the run fail; of one code at most maxSameTypeError errors are kept, while the occurrences
 * count them all.
 */
public class DefaultProcessingResult implements ProcessingResult {
	private final List<Integer> errorIgnoreList;
	private final List<ValidationDescription> errors = new ArrayList<ValidationDescription>();
	/**
	 * Keyed by error code, in order of first appearance; the first description of a code stays as
	 * its example.
	 */
	private final Map<Integer, ValidationDescriptionOccurence> occurrences = new LinkedHashMap<Integer, ValidationDescriptionOccurence>();
	private Comparator<ValidationDescription> errorSorter;
	/**
	 * Null keeps every error.
	 */
	private Integer maxSameTypeError;
	private boolean anyError;
	private boolean anyFatalError;

	private String appName;
	private String pvmVersion;
	private Date startProcessingDate;
	private Date endProcessingDate;
	private int sendingResult;

	public DefaultProcessingResult(List<Integer> errorIgnoreList) {
		// A null ignore list means nothing is ignored.
		this.errorIgnoreList = errorIgnoreList == null ? Collections.<Integer> emptyList() : errorIgnoreList;
	}

	@Override
	public synchronized void addErrorDesc(ValidationDescription description) {
		ValidationDescriptionOccurence occurence = occurrences.get(description.getCode());
		if (occurence == null) {
			occurence = new ValidationDescriptionOccurence(description);
			occurrences.put(description.getCode(), occurence);
		}
		occurence.increment();
		// Counting happens before the check. With maxSameTypeError 2, the third error of code 12
		// raises the count to 3, which is over 2, so it is counted but not kept.
		if (maxSameTypeError == null || occurence.getOccurence() <= maxSameTypeError) {
			errors.add(description);
		}
		// Errors with ignored codes are still kept and counted but never set the flags, so a fatal
		// error whose code is ignored does not make the run fatal.
		if (!errorIgnoreList.contains(description.getCode())) {
			anyError = true;
			// Or-assigned so that, once a fatal error is seen, later non-fatal errors do not clear
			// the flag.
			anyFatalError |= description.isFatal();
		}
	}

	public synchronized boolean isThereAnyError() {
		return anyError;
	}

	public synchronized boolean isThereAnyFatalError() {
		return anyFatalError;
	}

	/**
	 * @return the errors kept, ordered by the error sorter when there is one.
	 */
	public synchronized List<ValidationDescription> getErrors() {
		// Sorts a copy, so the stored order of arrival is kept and callers get a snapshot.
		List<ValidationDescription> result = new ArrayList<ValidationDescription>(errors);
		if (errorSorter != null) {
			Collections.sort(result, errorSorter);
		}
		return result;
	}

	/**
	 * @return per error code the number of errors found.
	 */
	public synchronized Collection<ValidationDescriptionOccurence> getErrorsSummary() {
		// The list is new, but the occurrence objects in it are the same ones addErrorDesc keeps
		// counting.
		return new ArrayList<ValidationDescriptionOccurence>(occurrences.values());
	}

	public void setErrorSorter(Comparator<ValidationDescription> errorSorter) {
		this.errorSorter = errorSorter;
	}

	public void setMaxSameTypeError(Integer maxSameTypeError) {
		this.maxSameTypeError = maxSameTypeError;
	}

	public String getAppName() {
		return appName;
	}

	@Override
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPvmVersion() {
		return pvmVersion;
	}

	@Override
	public void setPvmVersion(String pvmVersion) {
		this.pvmVersion = pvmVersion;
	}

	public Date getStartProcessingDate() {
		return startProcessingDate;
	}

	@Override
	public void setStartProcessingDate(Date startProcessingDate) {
		this.startProcessingDate = startProcessingDate;
	}

	public Date getEndProcessingDate() {
		return endProcessingDate;
	}

	@Override
	public void setEndProcessingDate(Date endProcessingDate) {
		this.endProcessingDate = endProcessingDate;
	}

	public int getSendingResult() {
		return sendingResult;
	}

	@Override
	public void setSendingResult(int sendingResult) {
		this.sendingResult = sendingResult;
	}
}
