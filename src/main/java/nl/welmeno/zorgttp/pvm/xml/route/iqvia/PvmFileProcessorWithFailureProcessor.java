package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * A PvmFileProcessorWithFailureProcessor object is a PvmFileProcessor object that can run a second processor on a failed run.
 *<p>
 * Works by running the main processor, and only on failure run the secondary processor.
 *</p><p>
 * Accepts the same properties that are set on PvmFileProcessorWithSecondaryProcessor.
 *</p><p>
 * To run the secondary processor on failure when driven by the GUI, see setGuiFailureSignaled.
 *</p>
 */
public class PvmFileProcessorWithFailureProcessor extends PvmFileProcessorWithSecondaryProcessor {

	private static final Logger LOGGER = Logger.getLogger(PvmFileProcessorWithFailureProcessor.class);
	private boolean guiFailureSignaled = false;

	@Override
	public void validateConfig() throws ConfigValidationException {
		primary.validateConfig();
		// A missing secondary is only logged. runProcessing then never runs a failure pass.
		if (secondary == null) {
			LOGGER.error("Failure (secondary) processor not set. Are you sure that this is intentional?");
		} else {
			secondary.validateConfig();
		}
	}

	@Override
	public Integer runProcessing(final DisplayController controller) throws TechErrorException {
		// The primary reports through its own tracker. progressTracker itself is marked finished
		// only at the end of this method.
		NeverEndingProgressTracker trackerForPrimary = new NeverEndingProgressTracker(progressTracker);
		primary.setProgressTracker(trackerForPrimary);

		final Integer result = primary.runProcessing(controller);

		// The result is unboxed for isFailure, so a null result from the primary throws here.
		if (isFailure(result, controller) && secondary != null) {

			LOGGER.info("Running failure processor, first processor's result: " + result);
			runSecondaryProcessing();

		} else {
			LOGGER.debug("Not running failure processor.");
		}
		// flag that even the primary processor is finished
		progressTracker.setFinished(true);

		// The primary's result is returned even when the failure processor ran.
		return result;
	}

	/**
	 * With a Swing controller, nothing counts as a failure until setGuiFailureSignaled(true).
	 * Otherwise only results 20, 30 and 100 do.
	 */
	protected boolean isFailure(int result, final DisplayController controller) {
		if (!guiFailureSignaled && controller instanceof SwingPVMControllerImpl) {
			return false;
		}
		return result == 20 || result == 30
				|| result == 100;
	}

	/**
	 * Logs the contents of the working dir, keeps a copy of the report and cleans the working dir.
	 */
	protected void clean(WorkingDirService workingDirService) throws TechErrorException {

		File dir = workingDirService.getWorkingDir();
		String contents = ls(dir);
		LOGGER.info("working-dir (" + dir + "):\n" + contents);
		// The report is copied before the working dir is cleaned.
		copyReportToAlt();
		workingDirService.clean();

		//quick check
		if (dir.exists()) {
			contents = ls(dir);
			LOGGER.debug("(after clean) working-dir:\n" + contents);
		}
	}

	protected void copyReportToAlt() {
		if (wizardState.getReportLocation() == null) {
			return;
		}
		final File report = new File(wizardState.getReportLocation());
		// For example, "report.xml" becomes "report.xml_fif". The copy is deleted when the JVM
		// exits.
		final File alt = new File(wizardState.getReportLocation() + "_fif");
		alt.deleteOnExit();
		// Missing reports, and files of 10 bytes or fewer, are not copied.
		if (report.exists() && report.isFile() && report.length() > 10) {
			try {
				FileUtils.copyFile(report, alt);
			} catch (IOException e) {
				LOGGER.debug("Copy to alt failed...", e);
			}
		}
	}

	/**
	 * One line per entry: the name, a tab, then the size in bytes. A listing failure yields what
	 * was gathered so far.
	 */
	String ls(File dir) {

		final StringBuilder buf = new StringBuilder();
		try (final DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir.getPath()))) {
			for (final Path f : stream) {
				buf.append(f.getFileName());
				buf.append("\t");
				buf.append(f.toFile().length());
				buf.append("\n");
			}
		} catch (final IOException e) {
			LOGGER.warn("Could not list " + dir.getPath() + ": " + e.getMessage(), e);
		}
		return buf.toString();
	}

	public void runSecondaryProcessing() {
		try {
			// The working dir is cleaned and the properties rebuilt before the secondary runs. Any
			// exception is logged and swallowed, so the primary's result still stands.
			this.clean(workingDirService);
			this.propertiesUtil.createPvgProperties(null);

			DisplayController ignoreDisplayController = new IgnoreDisplayController();

			WizardState dummyWizardState = new WizardState(wizardState);
			// the failure run's report and package get names of their own, beside those of the failed run
			File input = wizardState.getSelectedFile();
			// For example, "/in/data.xml" gives "/in/data_failure.xml".
			dummyWizardState.setSelectedFile(new File(input.getParentFile(), FilenameUtils.getBaseName(input.getName()) + "_failure.xml"));
			secondary.setWizardState(dummyWizardState);

			secondary.runProcessing(ignoreDisplayController);
		} catch (final Exception exception) {
			LOGGER.warn("A problem occurred during the secondary processing, see debug logging for details.: " + exception);
			LOGGER.debug(exception, exception);
		}
	}

	public void setGuiFailureSignaled(boolean guiFailureSignaled) {
		this.guiFailureSignaled = guiFailureSignaled;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Only these four are required. secondary may be absent.
		if(primary == null || wizardState == null || progressTracker == null || workingDirService == null) {
			throw new RuntimeException("Please initialize the primary and secondary processors as normal. "
					+ "Set only the \"primary\", \"secondary\", "
					+ "\"progressTracker\", \"workingDirService\" and "
					+ "\"wizardState\" properties on the "
					+ "PvmFileProcessorWithSecondaryProcessor.");
		}
	}
	public RouteCertificates listDestinations() {
		return primary.listDestinations();
	}

}
