package nl.dorvolio.zorgttp.pvm.service.controller;

import java.io.File;

/**
 * When the report goes into the package that is sent.
 */
public enum ReportSendingCondition {
	/**
	 * The report is returned for every validation result.
	 */
	ALWAYS,
	/** only when the validation found errors (validation result 2) */
	ON_ERRORS_ONLY;

	/**
	 * @return the report when it may be sent for this validation result, otherwise null.
	 */
	public File convertReportToNullIfSendingIsNotAllowed(File report, int validationResult) {
		// Only ON_ERRORS_ONLY withholds the report. Results 0 and 1 give null, and 2 gives the
		// report; ALWAYS returns the argument unchanged, even when it is null.
		if (this == ON_ERRORS_ONLY && validationResult != 2) {
			return null;
		}
		return report;
	}
}
