/*
 * Counts validated records and, at report time, the number of distinct source lines carrying fatal
 * errors and the number carrying non-fatal ones, published under "statistics". Both line counts
 * read the collection stored under "errors" in the report context, which must be present when
 * addContribution runs.
 */
package nl.dorvolio.zorgttp.pvm.reporting.dis;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DISRecordStatisticsForReporting implements
		PseudonimizationRecordContextValidator, ReportContributor {

	public static final String REPORT_KEY = "statistics";

	private static final Logger LOGGER = Logger.getLogger(DISRecordStatisticsForReporting.class);

	/**
	 * Counts every record passed to validate, with no type filtering.
	 */
	long recordCount = 0;

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {

		recordCount++;

		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		// not needed
	}

	@Override
	public String addContribution(Map<String, Object> reportContext) {
		Map<String, Object> contrib = new HashMap<String, Object>();
		contrib.put("recordCount", recordCount);
		contrib.put("fatalCount", calculateErrorCount(reportContext, true));
		contrib.put("warningCount", calculateErrorCount(reportContext, false));
		reportContext.put(REPORT_KEY, contrib);
		return REPORT_KEY;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private Long calculateErrorCount(Map<String, Object> reportContext, boolean findFatalErrors){
		Collection<ValidationDescription> errors = (Collection<ValidationDescription>) reportContext.get("errors");

		// A set, so a line with several errors of the same severity counts once. A line with both
		// a fatal and a non-fatal error counts in both totals.
		Set<String> linesWithError = new HashSet<String>();
		for (ValidationDescription error : errors) {
			if(findFatalErrors == error.isFatal()){
				processError(error, linesWithError);
			}
		}
		return (long)linesWithError.size();
	}
	
	private void processError(ValidationDescription error, Set<String> linesWithError){
		String lineNrString = error.getSourceRef();
		try {
			// Only source references that parse to a positive integer are counted. Blank ones stay
			// at 0 and are skipped with a warning, and unparsable ones are logged and skipped.
			int lineNr = 0;
			if(StringUtils.isBlank(lineNrString)){
				LOGGER.warn("Source reference is blank");
			}else{
				lineNr = Integer.parseInt(lineNrString);
			}

			if (lineNr > 0) {
				// The raw string is kept, so "07" and "7" count as two lines.
				linesWithError.add(lineNrString);
			}
		}catch(Exception e){
			LOGGER.error("Could not parse linenumber:"+lineNrString, e);
		}
	}

}
