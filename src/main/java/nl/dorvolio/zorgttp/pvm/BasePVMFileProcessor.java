/*
 * Runs one processing pass over the selected input file. It checks the file name against an
 * optional pattern, then streams the file through an optional record-shuffling XML reader into the
 * XML processor, which writes an encrypted output file and an encrypted pseudonym file in the
 * working directory. It then generates a report and records validation and sending codes in the
 * wizard state. Unless fatal errors were found, it packs the output into a zip named after the
 * input and sends it once the display controller confirms. Result creation, report generation and
 * the error checks are hooks that subclasses override, and every collaborator is injected through
 * setters before runProcessing is called.
 */
package nl.dorvolio.zorgttp.pvm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.controller.ReportSendingCondition;
import nl.dorvolio.zorgttp.pvm.service.outgoingfilepacker.OutgoingFilePacker;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;
import nl.dorvolio.zorgttp.pvm.service.summary.SummaryService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SessionCipherStreams;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.RecordShufflingEventReader;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.TypeAwareShuffleControl;
import nl.dorvolio.zorgttp.pvm.xml.validation.DestinationCertificateValidator;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BasePVMFileProcessor implements PvmFileProcessor {
	private static final Logger logger = Logger.getLogger(BasePVMFileProcessor.class);

	protected ITranslator translator;
	protected RequiredTranslatorKeys requiredTranslatorKeys;
	protected ConfigFileValidator configValidator;
	protected PvmConfig pvmConfig;
	protected WizardState wizardState;
	protected ProgressTracker progressTracker;
	protected SummaryService summaryService;
	protected GeneralXMLProcessor xmlProcessor;
	protected ZorgTTPXMLInputFactory inputFactory;
	protected WorkingDirService workingDirService;
	protected String outputCharSet = "UTF-8";
	protected PVGService pvgService;
	protected OutgoingFilePacker outgoingFilePacker;
	protected Comparator<ValidationDescription> validationErrorSorter;
	protected List<Integer> errorIgnoreList;

	/**
	 * Checked in list order, and the first validator whose exception class matches wins. A null
	 * list means no exception is treated as a validation error.
	 */
	protected List<DefaultExceptionAsErrorValidator> handledExceptions = new ArrayList<DefaultExceptionAsErrorValidator>();
	/**
	 * A null, empty or blank pattern switches the file-name check off; otherwise the whole name
	 * must match the regular expression.
	 */
	protected String fileNamePattern = "";
	/**
	 * A value above zero wraps the reader in a RecordShufflingEventReader with this buffer limit;
	 * zero or less leaves the reader as it is.
	 */
	private int eventBufferLimit = 200000;
	private ShuffleControl shuffleControl = new TypeAwareShuffleControl();
	private DestinationCertificateValidator destinationCertificateValidator;

	protected ReportSendingCondition sendReport = ReportSendingCondition.ALWAYS;

	/**
	 * Run PvmFileProcessing.
	 *
	 * @param controller
	 *            the display-controller that must be used.
	 * @return the exit code of the processing run.
	 * @throws TechErrorException
	 */
	@Override
	public Integer runProcessing(DisplayController controller) throws TechErrorException {
		// Subclasses must return a non-null result, because it is used on the very next line and
		// throughout the run.
		ProcessingResult result = createProcessingResult();
		result.setAppName(wizardState.getAppInfo().getAppName());
		result.setPvmVersion(wizardState.getAppInfo().getAppVersion());
		ResultingReport resultingReport = null;
		try {
			File inputFile = getFileToProcess();

			logger.debug("Start processing " + inputFile.getAbsolutePath());
			result.setStartProcessingDate(new Date());
			progressTracker.setDeterministic(true);
			progressTracker.setMessage(translator.getText("wizard.screen2.validating"));
			// A wrong file name only adds error 1000 to the result; processing goes on.
			validateFileName(result, inputFile.getName());

			if (destinationCertificateValidator != null) {
				destinationCertificateValidator.setPvgService(pvgService);
			}

			OutputStream fos = null;
			OutputStream encryptedOut = null;
			try {
				// When the input factory returns null, the processing block is skipped and no
				// output or pseudonym file is written, but a report is still generated below.
				XMLEventReader reader = wrapInShuffler(inputFactory.createXMLEventReader(inputFile,
						progressTracker));
				if (reader != null) {
					progressTracker.setMessage(translator.getText("wizard.screen2.processing"));
					progressTracker.setDeterministic(true);
					// Progress for the processing phase runs on a fixed 0..100 scale and is set to
					// the maximum once processing completes.
					progressTracker.setMaxProgress(100);
					fos = createEncryptedFileOutputStream();

					XMLEventWriter writer = createOutputWriter(fos);

					String encryptedPseudonymFileName = SessionCipherStreams.addEncryptedExtension("pseudonyms.pvg");
					File encryptedPseudonymfile = new File(workingDirService.getWorkingDir(),
							encryptedPseudonymFileName);

					encryptedOut = SessionCipherStreams.cipherEncryptOutputStream("pseudonyms.pvg",
							new FileOutputStream(encryptedPseudonymfile));
					logger.debug("Writing pseudonyms to " + encryptedPseudonymfile.getAbsolutePath());
					PrintWriter pseudos = new PrintWriter(encryptedOut);
					// The processor reads events from the reader, writes transformed XML to the
					// writer and pseudonyms to the pseudonym writer, records errors in the result,
					// and reports progress.
					xmlProcessor.process(reader, writer, pseudos, result, progressTracker);

					writer.close();
					pseudos.flush();
					pseudos.close();

					reader.close();
					progressTracker.setProgress(progressTracker.getMaxProgress());
				}
			} catch (Exception e) {
				if (!isHandledAsFatalValidationError(e)) {
					logger.debug("hiding this exception", e);
					throw new TechErrorException("Unexpected technical error", e);
				} else {
					logger.debug("handling an exception as fatal validation error: '" + e.getMessage() + "'");
					fatalException(result, e);
				}
			} finally {
				// Runs on success and on failure; IOUtils.closeQuietly accepts null, so streams
				// that were never opened are fine.
				IOUtils.closeQuietly(fos);
				IOUtils.closeQuietly(encryptedOut);
			}
			logger.debug("End processing " + inputFile.getAbsolutePath());
			result.setEndProcessingDate(new Date());

			progressTracker.setMessage(translator.getText("wizard.screen2.generating-report"));

			// The report is built for the wizard's selected file, even when a subclass processes a
			// different file in getFileToProcess.
			resultingReport = generateReport(result, wizardState.getSelectedFile());

			if (resultingReport != null && resultingReport.getReport() != null) {
				wizardState.setReportLocation(resultingReport.getReport().toString());
			}

			// Fatal errors set both result codes to 3 and return exit code 20 without packing or
			// sending; the finally block still runs.
			if (hasFatalErrors(result)) {
				wizardState.setSendingResult(3);
				wizardState.setValidationResult(3);
				logger.error("There are some FATAL errors after validation process is finished. PVM process will exit without sending " + inputFile + " to ZorgTTP.");
				return 20;
			}

			String filename;
			File finalReportToSend;

			// Depends on generateReport returning a report. With the base class's null, this line
			// throws, and the outer catch ends the run with exit code 100.
			File reportToSend = resultingReport.getReportHeader();
			// Validation result 2 means errors, 1 means none. The sendReport condition reads that
			// value to pass either the report header file or null on to the packer.
			if (hasAnyErrors(result)) {
				wizardState.setValidationResult(2);
				finalReportToSend = sendReport.convertReportToNullIfSendingIsNotAllowed(reportToSend, wizardState.getValidationResult());
				String logMessage = "There are some errors after validation process is finished."
						+ (finalReportToSend != null ? " See " + finalReportToSend.getAbsolutePath() : "");
				logger.error(logMessage);
			} else {
				wizardState.setValidationResult(1);
				finalReportToSend = sendReport.convertReportToNullIfSendingIsNotAllowed(reportToSend, wizardState.getValidationResult());
			}

			filename = pack(finalReportToSend, progressTracker);

			// If the user declines, the sending result is set to 6 and the controller decides the
			// exit code.
			if (controller.confirmSend(result)) {
				return send(filename);
			} else {
				wizardState.setSendingResult(6);
				return controller.getExitCodeOnAbort();
			}

		} catch (Exception e) {
			logger.error("TechError", e);
			controller.showTechError(e.getMessage(), "" + e.getCause());
			if (wizardState.getValidationResult() == 0) {
				wizardState.setValidationResult(4);
			}
			wizardState.setSendingResult(4);
			return 100;
		} finally {			
			// Runs on every return path, including exit codes 20 and 100. The after-sending report
			// is written only when a report was generated, and the final sending code is copied
			// into the result first.
			if(resultingReport != null) {
				result.setSendingResult(wizardState.getSendingResult());			
				generateReportAfterSending(result, wizardState.getSelectedFile());
			}
			progressTracker.setFinished(true);
			printSummary();
		}
	}

	/**
	 * Hook called after the run with the final sending code already in the result; it does nothing
	 * in this class.
	 */
	protected void generateReportAfterSending(ProcessingResult result, File selectedFile) {
		// maybe implemented in subclass
	}

	/**
	 * Progress becomes indeterminate during upload, and the PVG service's return value becomes the
	 * exit code of the run.
	 */
	public int send(String filename) throws TechErrorException {
		progressTracker.setDeterministic(false);
		progressTracker.setMessage(translator.getText("wizard.screen2.uploading"));
		return pvgService.sendToDestinations(filename, wizardState);
	}

	/**
	 * Get the progress-tracker that is used.
	 *
	 * @return the progress-tracker that is used.
	 */
	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}

	/**
	 * Maps true to ON_ERRORS_ONLY and false to ALWAYS.
	 */
	@Deprecated
	public void setSendReportOnErrorOnly(boolean sendReportOnErrorOnly) {
		logger.warn("Method setSendReportOnErrorOnly(boolean) is deprecated. Set sendReport property through method setSendReport(String) instead.");
		if (sendReportOnErrorOnly) {
			setSendReport(ReportSendingCondition.ON_ERRORS_ONLY.name());
		} else {
			setSendReport(ReportSendingCondition.ALWAYS.name());
		}
	}

	/**
	 * Hook that lets subclasses process a file other than the one selected in the wizard.
	 */
	protected File getFileToProcess() throws TechErrorException {
		return wizardState.getSelectedFile();
	}

	protected ResultingReport generateReport(ProcessingResult result, File inputFile) throws TechErrorException {
		// doe niets als subklassen het niet implementeren.
		return null;
	}

	protected ProcessingResult createProcessingResult() {
		// do nothing if subclasses do not implement.
		return null;
	}

	/**
	 * do any processresults indicate an error was found during processing.
	 *
	 * @param result
	 * @return true: one or more errors encountered.
	 */
	protected boolean hasAnyErrors(ProcessingResult result) {
		// With this default, the base flow always records validation result 1.
		return false;
	}

	/**
	 * do any processresults indicate a fatal error was found during processing.
	 * If they are present, the process will stop, and the zip will not be sent
	 * to the ZorgTTP.
	 *
	 * @param result
	 * @return true, TTP will not receive data.
	 */
	protected boolean hasFatalErrors(ProcessingResult result) {
		return false;
	}

	protected boolean isHandledAsFatalValidationError(Exception e) {
		return lookupExceptionValidator(e) != null;
	}

	/**
	 * Call only after isHandledAsFatalValidationError returned true for the same exception;
	 * otherwise the lookup yields null.
	 */
	protected void fatalException(ProcessingResult result, Exception e) {
		lookupExceptionValidator(e).addError(result, e);
	}

	/**
	 * Matching uses isAssignableFrom, so a validator set up for a superclass also catches its
	 * subclasses.
	 */
	protected DefaultExceptionAsErrorValidator lookupExceptionValidator(Exception e) {
		if (handledExceptions != null) {
			for (DefaultExceptionAsErrorValidator v : handledExceptions) {
				if (v.isHandling(e)) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Writes to an encrypted "temp.txt" in the working directory; an IOException while opening it
	 * becomes a TechErrorException.
	 */
	protected OutputStream createEncryptedFileOutputStream() throws TechErrorException {
		String outputFileName = SessionCipherStreams.addEncryptedExtension("temp.txt");
		try {
			File outputFile = new File(workingDirService.getWorkingDir(), outputFileName);
			return SessionCipherStreams.cipherEncryptOutputStream("temp.txt", new FileOutputStream(outputFile));
		} catch (IOException e) {
			throw new TechErrorException("Could not create encrypted outputstream to " + outputFileName, e);
		}
	}

	protected XMLEventWriter createOutputWriter(OutputStream fos) throws XMLStreamException,
			FactoryConfigurationError, IOException, TechErrorException {
		// Output is buffered and encoded with outputCharSet, which defaults to UTF-8.
		return XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(new BufferedOutputStream(fos), outputCharSet);
	}

	protected String pack(File reportFile, ProgressTracker progressTracker) throws TechErrorException {
		logger.info("Preparing data for sending ...");
		progressTracker.setMessage(translator.getText("wizard.screen2.packing"));
		progressTracker.setDeterministic(false);

		// A missing packer raises a TechErrorException, which the outer catch in runProcessing
		// turns into exit code 100.
		if (outgoingFilePacker == null) {
			throw new TechErrorException("Outgoing file packer service can not be found!");
		}

		// Drops the last extension and adds ".zip": "data.v2.xml" becomes "data.v2.zip", and a
		// name with no dot, such as "data", becomes "data.zip".
		String outputFilename = StringUtils.substringBeforeLast(wizardState.getSelectedFile().getName(), ".") + ".zip";
		return outgoingFilePacker.pack(reportFile, outputFilename);

	}

	protected XMLEventReader wrapInShuffler(XMLEventReader reader) {
		if (reader == null) {
			return null;
		}
		return this.eventBufferLimit > 0 ? new RecordShufflingEventReader(reader, this.eventBufferLimit,
				this.shuffleControl) : reader;
	}

	@Override
	public void validateConfig() throws ConfigValidationException {
		// Checks the translator's required keys first, then the PVM configuration; the first
		// failure throws.
		configValidator.validate(translator, requiredTranslatorKeys);
		configValidator.validatePvmConfig(pvmConfig);
	}

	protected void printSummary() {
		logger.info("Validation result: " + summaryService.getValidationResultLine(wizardState));
		logger.info("   Sending result: " + summaryService.getSendingResultLine(wizardState));
	}

	/**
	 * @param configValidator
	 *            the configValidator to set
	 */
	public void setConfigValidator(ConfigFileValidator configValidator) {
		this.configValidator = configValidator;
	}

	/**
	 * @param packer
	 *            OutgoingFilePacker
	 */
	public void setOutgoingFilePacker(OutgoingFilePacker packer) {
		this.outgoingFilePacker = packer;
	}

	/**
	 * @param progressTracker
	 *            the progressTracker to set
	 */
	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	/**
	 * @param pvgService
	 *            the pvgService to set
	 */
	public void setPvgService(PVGService pvgService) {
		this.pvgService = pvgService;
	}

	/**
	 * @return the destinations
	 */
	@Override
	public RouteCertificates listDestinations() {
		return pvgService.listDestinations();
	}

	/**
	 * @param pvmConfig
	 *            the pvmConfig to set
	 */
	public void setPvmConfig(PvmConfig pvmConfig) {
		this.pvmConfig = pvmConfig;
	}

	/**
	 * @param requiredTranslatorKeys
	 *            the requiredTranslatorKeys to set
	 */
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
		this.requiredTranslatorKeys = requiredTranslatorKeys;
	}

	/**
	 * @param summaryService
	 *            the summaryService to set
	 */
	public void setSummaryService(SummaryService summaryService) {
		this.summaryService = summaryService;
	}

	/**
	 * @param translator
	 *            the translator to set
	 */
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	/**
	 * @param wizardState
	 *            the wizardState to set
	 */
	@Override
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		this.inputFactory = inputFactory;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setXmlProcessor(GeneralXMLProcessor xmlProcessor) {
		this.xmlProcessor = xmlProcessor;
	}

	public void setEventBufferLimit(int eventBufferLimit) {
		this.eventBufferLimit = eventBufferLimit;
	}

	public void setShuffleControl(ShuffleControl shuffleControl) {
		this.shuffleControl = shuffleControl;
	}

	public void setOutputCharSet(String outputCharSet) {
		this.outputCharSet = outputCharSet;
	}

	/**
	 *
	 * @return List. Integers that for errors that should not lead to a "failed" message in the report
	 */
	public List<Integer> getErrorIgnoreList() {
		return errorIgnoreList;
	}

	/**
	 *
	 * @param errorIgnoreList
	 *            List. Integers that for errors that should not lead to a "failed" message in the report
	 */
	public void setErrorIgnoreList(List<Integer> errorIgnoreList) {
		this.errorIgnoreList = errorIgnoreList;
	}

	public void setHandledExceptions(List<DefaultExceptionAsErrorValidator> handledExceptions) {
		this.handledExceptions = handledExceptions;
	}

	/**
	 * Maps one exception class, together with its subclasses, to a validation error with a
	 * configured code and message. The exception class must be set before isHandling or toString
	 * is called.
	 */
	public static class DefaultExceptionAsErrorValidator {
		private Class<?> exceptionClass;
		private int code;
		private String message;
		private ValidationDescriptionFactory factory;

		public boolean isHandling(Exception e) {
			return exceptionClass.isAssignableFrom(e.getClass());
		}

		/**
		 * Throws IllegalArgumentException for exceptions it does not handle, and adds the
		 * description only when both the result and the created description are non-null.
		 */
		public ValidationDescription addError(ProcessingResult result, Exception e) {
			if (!this.isHandling(e)) {
				throw new IllegalArgumentException("Refusing to handle exceptions of this kind: "
						+ e.getClass().getSimpleName());
			}
			ValidationDescription descr = create(e);
			if (result != null && descr != null) {
				result.addErrorDesc(descr);
			}
			return descr;
		}

		public ValidationDescription create(Exception e) {
			// Passes the configured code and message together with the exception's own message to
			// the factory.
			return factory.create(code, "-", message, e.getMessage(), null,
					true, null);
		}

		public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
			this.factory = factory;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * An unknown class name is logged and leaves the validator with no exception class.
		 */
		public void setExceptionClassName(String exceptionClassName) {
			if (exceptionClassName != null) {
				try {
					this.setExceptionClass(Class.forName(exceptionClassName));
				} catch (ClassNotFoundException e) {
					logger.error(e.getMessage(), e);
					this.exceptionClass = null;
				}
			} else {
				this.exceptionClass = null;
			}
		}

		public void setExceptionClass(Class<?> exceptionClass) {
			this.exceptionClass = exceptionClass;
		}

		@Override
		public String toString() {
			return super.toString() + ": handling " + exceptionClass.getSimpleName() + " as error " + code + ", '"
					+ message + "'";
		}
	}

	/**
	 * Valideer bestandsnaam. Een verkeerde bestandsnaam mag geen stop veroorzaken, maar moet wel in de rapportage worden opgenomen.
	 * 
	 * @param result
	 * @param filename
	 */
	private void validateFileName(ProcessingResult result, String filename) {
		// Pattern.matches requires the entire file name to match, not just part of it.
		if (fileNamePattern != null && !fileNamePattern.trim().equals("") && !Pattern.matches(fileNamePattern, filename)) {
			ValidationDescription errorDetail = new ValidationDescription(1000, "",
					translator.getText("report.validation.1000.description"),
					filename, "", true, null);
			result.addErrorDesc(errorDetail);
			logger.error("Bestandsnaam incorrect : " + filename);
		}
	}

	public void setFileNamePattern(String fileNamePattern) {
		this.fileNamePattern = fileNamePattern;
	}

	public void setSendReport(String sendReport) {
		// The name must match a ReportSendingCondition constant exactly, including case; otherwise
		// valueOf throws IllegalArgumentException.
		this.sendReport = ReportSendingCondition.valueOf(sendReport);
	}

	public void setValidationErrorSorter(Comparator<ValidationDescription> sorter) {
		this.validationErrorSorter = sorter;
	}

	/**
	 * Kept only so configurations that still set this property load; the value is ignored and a
	 * warning is logged.
	 */
	public void setOfflineStorageDir(String ignored) {
		// NOOP: offline storage is no longer to be used.
		logger.warn("The property \"offlineStorageDir\" is no longer used in the pvmProcessor, please remove it from the configuration.");
	}

	public void setDestinationCertificateValidator(DestinationCertificateValidator certificateValidator) {
		this.destinationCertificateValidator = certificateValidator;
	}
}
