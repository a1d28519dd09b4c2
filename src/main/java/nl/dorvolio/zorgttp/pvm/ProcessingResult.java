package nl.dorvolio.zorgttp.pvm;

import java.util.Date;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * The errors found in one run, with the data of the run the report needs.
 */
public interface ProcessingResult {

	/**
	 * Adds an error; may be called from several threads at once.
	 */
	void addErrorDesc(ValidationDescription description);

	/**
	 * These are run data for the report, next to the errors.
	 */
	void setAppName(String appName);

	void setPvmVersion(String pvmVersion);

	void setStartProcessingDate(Date startProcessingDate);

	void setEndProcessingDate(Date endProcessingDate);

	/**
	 * Written into the report as sendingResult. The detailed report is written again once this is
	 * known.
	 */
	void setSendingResult(int sendingResult);
}
