/*
 * Adds report writing to the base processing flow through a ReportWriter. It creates a
 * DefaultProcessingResult with the ignore list, error sorter and optional same-type error limit,
 * and casts the result back to that type in every hook. runProcessing is final: it prepares the
 * report file names for the selected file, then runs the base flow through
 * runProcessingWithReport, which subclasses may override.
 */
package nl.dorvolio.zorgttp.pvm;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.reporting.DefaultProcessingResult;
import nl.dorvolio.zorgttp.pvm.reporting.ReportWriter;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;

import org.apache.log4j.Logger;

public class DefaultPVMFileProcessorWithVelocityReportingImpl extends BasePVMFileProcessor {
	private static final Logger logger = Logger.getLogger(DefaultPVMFileProcessorWithVelocityReportingImpl.class);

	private Integer maxSameTypeError = null;
	protected ReportWriter reportGenerator;

	@Override
	public final Integer runProcessing(DisplayController controller) throws TechErrorException {
		// 1x de losse foutrapporten klaarzetten
		reportGenerator.createReportFileNames(wizardState.getSelectedFile());
		return runProcessingWithReport(controller);
	}

	/**
	 * Override point for subclasses, since runProcessing itself is final; it still has to reach
	 * the base runProcessing for the normal flow.
	 */
	public Integer runProcessingWithReport(DisplayController controller) throws TechErrorException {
		return super.runProcessing(controller);
	}

	@Override
	protected ResultingReport generateReport(ProcessingResult result, File inputFile) throws TechErrorException {
		return reportGenerator.generate((DefaultProcessingResult) result, inputFile);
	}

	@Override
	protected void generateReportAfterSending(ProcessingResult result, File selectedFile) {
		// A failure here is only logged, so updating the report with the sending result never
		// changes the exit code of the run.
		try {
			reportGenerator.generateDetailedReport((DefaultProcessingResult) result, selectedFile);
		} catch (Exception exception) {
			logger.error("Problem occurred during update of report with sending result: " + exception, exception);
		}
	}

	@Override
	protected boolean hasFatalErrors(ProcessingResult result) {
		return ((DefaultProcessingResult) result).isThereAnyFatalError();
	}

	@Override
	protected boolean hasAnyErrors(ProcessingResult result) {
		return ((DefaultProcessingResult) result).isThereAnyError();
	}

	@Override
	protected ProcessingResult createProcessingResult() {
		logger.debug("returning DefaultProcessingResult");
		// The same-type error limit is applied only when it has been set; otherwise the result
		// keeps its own default.
		DefaultProcessingResult result = new DefaultProcessingResult(getErrorIgnoreList());
		result.setErrorSorter(this.validationErrorSorter);
		if (maxSameTypeError != null) {
			result.setMaxSameTypeError(maxSameTypeError);
		}
		return result;
	}

	/**
	 * @param reportGenerator
	 *            the reportGenerator to set
	 */
	public void setReportGenerator(ReportWriter reportGenerator) {
		this.reportGenerator = reportGenerator;
	}

	public void setMaxSameTypeError(Integer maxSameTypeError) {
		this.maxSameTypeError = maxSameTypeError;
	}

}
