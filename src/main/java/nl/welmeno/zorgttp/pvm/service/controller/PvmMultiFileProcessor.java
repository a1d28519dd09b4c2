package nl.welmeno.zorgttp.pvm.service.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.console.ConsolePVMController;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.summary.SummaryService;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

/**
 * Extension to {@link PvmFileProcessor} that iterates over multiple input files.
 * Input files can be a single {@link File} {@link File#isDirectory() directory} or a {@link File}
 * {@link File#isFile()} that has lines in it. Each line is interpreted as a file to process.
 * 
 */
public class PvmMultiFileProcessor implements PvmFileProcessor {

	private static final Logger LOG = Logger.getLogger(PvmMultiFileProcessor.class);

	private WizardState wizardState;
	private PvmFileProcessor delegate;
	private boolean ignoreExitCode = false;
	/**
	 * Default selection: regular files ending in .xml, in any letter case. Directories are
	 * excluded, so scanning does not recurse.
	 */
	private FileFilter filter = FileFilterUtils
			.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.suffixFileFilter(".xml",
                    IOCase.INSENSITIVE));
	/**
	 * Only the file with this name in a selected directory will trigger processing all .xml files in
	 * that directory. The file itself is not processed. If null, every directory selected will
	 * trigger processing.
	 */
	private String scanTriggerMagicFilename = "pvm-all-dir.txt"; //$NON-NLS-1$
	/** If true will not execute delegate for non exisiting files, if false will do regardless. */
	private boolean existingFilesOnly = false;
	/** If the progress feedback per file should be displayed on stdout. */
	private boolean verbose = false;
	private ProgressTracker progressTracker;

	////////////////////////////////// config

	/**
	 * Combination of {@link PvmMultiFileProcessor#setFilter(FileFilter)} and
	 * {@link PvmMultiFileProcessor#setExistingFilesOnly(boolean)} controls
	 * selection of input files for processing.
	 * 
	 * @param filter
	 *            filter that each {@link File} in a scanned directory must match to be processed
	 * @see #setExistingFilesOnly(boolean)
	 */
	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	/**
	 * If set to true will process every file regardless of exit code from processing previous files.
	 * Returned error code will be maximum encountered exit code.
	 * 
	 * @param ignoreExitCode
	 *            configues exit code handling for {@link #runProcessing(DisplayController)}
	 */
	public void setIgnoreExitCode(boolean ignoreExitCode) {
		this.ignoreExitCode = ignoreExitCode;
	}

	/**
	 * If set to true non existing files are not process and exit code 10 is returned immediately.
	 * 
	 * @param existingFilesOnly
	 *            if set to true skip file processing for input files that don't exist
	 */
	public void setExistingFilesOnly(boolean existingFilesOnly) {
		this.existingFilesOnly = existingFilesOnly;
	}

	/**
	 * @param delegate
	 *            processor that handles each single input file
	 */
	public void setDelegate(PvmFileProcessor delegate) {
		this.delegate = delegate;
	}

	public PvmFileProcessor getDelegate() {
		return delegate;
	}

	//////////////////////////// implementation
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void validateConfig() throws ConfigValidationException {
		if (this.delegate != null) {
			this.delegate.validateConfig();
		}
		LOG.info("Trigger scanning folder by selecting a file "
				+ (scanTriggerMagicFilename == null ? "disabled." : "named "
						+ this.scanTriggerMagicFilename));
	}

	/**
	 * The wizard selection is overwritten with each file before its delegate run. It is set back
	 * to the original input only when the loop ends normally. If an exception escapes, the last
	 * processed file stays selected.
	 */
	public Integer runProcessing(DisplayController controller) throws TechErrorException {
		File input = getWizardSelection();
		List<File> inputs = collectInputs(input);

		LOG.info("Read " + inputs.size() + " filenames to process from " + input + "."
				+ (this.ignoreExitCode ? " Ignoring exit codes" : "")
				+ (this.existingFilesOnly ? " Existing files only (exit code 10 if file not found)." : " Processing non existing files."));
		int i = 0;
		int total = inputs.size();
		Integer exit = null;
		// maxExit stays null when there are no inputs or every run returned null.
		Integer maxExit = null;
		// Index 0 prints nothing. It only logs a hint about the verbose setting.
		progress(controller, null, i, total, exit);
		try {
			for (File file : inputs) {
				i++;
				exit = runDelegate(file, controller);
				progress(controller, file, i, total, exit);
				maxExit = max(maxExit, exit);
				// The exit code is folded into maxExit before breaking, so the code that stopped
				// the run is the one returned.
				if (breakOnExitCode(exit, file)) {
					break;
				}
			}
		} finally {
			if (this.progressTracker != null) {
				// Marked finished even when a delegate throws.
				this.progressTracker.setFinished(true);
			}
		}
		this.wizardState.setSelectedFile(input);
		return maxExit;
	}

	private Integer runDelegate(File file, DisplayController controller) throws TechErrorException {
		this.wizardState.setSelectedFile(file);
		// With existingFilesOnly and ignoreExitCode both false, a missing file still reaches the
		// delegate. If existingFilesOnly is true, a missing file returns 10, which stops the loop
		// unless exit codes are ignored.
		if (!file.exists()) {
			if (this.existingFilesOnly) {
				LOG.info("File " + file
						+ " does not exist, returning 10 without calling delegate processor.");
				return 10;
			} else {
				LOG
						.warn("File "
								+ file
								+ " does not exist, still processing it. (set existingFilesOnly to true if exit code 10 is preferred in this situation)");
			}
		}
		try {
			// Finishing is blocked for each delegate run and re-allowed even if it throws. Only
			// runProcessing marks the tracker finished.
			if (this.progressTracker != null) {
				this.progressTracker.setFinishingAllowed(false);
			}
			return this.delegate.runProcessing(controller);
		} finally {
			if (this.progressTracker != null) {
				this.progressTracker.setFinishingAllowed(true);
			}
		}
	}

	/**
	 * Null-tolerant maximum: max(null, 3) = 3, max(3, null) = 3, max(2, 7) = 7.
	 */
	Integer max(Integer max, Integer i) {
		if (max == null) {
			return i;
		} else if (i == null) {
			return max;
		}
		return Math.max(max.intValue(), i.intValue());
	}

	private boolean breakOnExitCode(Integer exit, File file) {
		// Null and 0 never stop processing.
		if (exit != null && exit.intValue() != 0) {
			if (!this.ignoreExitCode) {
				LOG.info("Non-zero exitcode " + exit + " from processing " + file + ", bailing out.");
				return true;
			}
		}
		return false;
	}

	private File getWizardSelection() {
		File selected = this.wizardState.getSelectedFile();
		// Selecting the trigger file switches the input to the directory that contains it.
		if (isDirectoryScanTrigger(selected, this.scanTriggerMagicFilename)) {
			return selected.getParentFile();
		} else {
			return selected;
		}
	}

	private List<File> collectInputs(final File input) throws TechErrorException {
		// Anything other than an existing directory is read as a list file. A nonexistent path
		// fails there with a wrapped TechErrorException.
		if (input.exists() && input.isDirectory()) {
			return directoryScan(input);
		} else {
			return readFileList(input);
		}
	}

	private boolean isDirectoryScanTrigger(File input, String magicName) {
		// Requires an existing regular file that has a parent. The name is compared ignoring case.
		return magicName != null && input.exists() && input.isFile() && input.getParentFile() != null
				&& magicName.equalsIgnoreCase(input.getName());
	}

	private List<File> directoryScan(final File folder) throws TechErrorException {
		LOG.info("Scanning folder " + folder.getPath() + "..."
				+ (this.scanTriggerMagicFilename == null ? "" : " (skipping " + this.scanTriggerMagicFilename + ")"));
		List<File> l = new LinkedList<File>();
		FileFilter f = this.filter;
		if (this.scanTriggerMagicFilename != null) {
			// The trigger file is excluded from the scan even when the configured filter accepts
			// it.
			f = FileFilterUtils.and(FileFilterUtils.asFileFilter(this.filter), FileFilterUtils
					.notFileFilter(FileFilterUtils.nameFileFilter(this.scanTriggerMagicFilename)));
		}
		// The order follows listFiles and is not sorted.
		l.addAll(Arrays.asList(folder.listFiles(f)));
		return l;
	}

	protected List<File> readFileList(final File input) throws TechErrorException {
		List<File> l = new LinkedList<File>();
		BufferedReader reader = null;
		try {
			// FileReader uses the platform default charset. Lines are not trimmed, so surrounding
			// spaces stay part of the path.
			reader = new BufferedReader(new FileReader(input));
			String line = "";
			while ((line = reader.readLine()) != null) {
				if (!line.isEmpty()) {
					File f = fileFromLine(input.getParentFile(), line);
					// fileFromLine in this class never returns null. The check only skips lines
					// when an override returns null.
					if (f != null) {
                        l.add(f);
					}
				}
			}
		} catch (IOException e) {
			wrapAndThrow("FileList read error", e);
		} finally {
			if (reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}
		return l;
	}

	protected File fileFromLine(final File parent, final String line) {
		// The path is tried as given first, then relative to the list file's directory.
		// Nonexistent files are still returned, so existingFilesOnly decides what happens to them.
		File f = new File(line);
		if (!f.exists() && parent != null) {
			File fWithParent = new File(parent, line);
			if (fWithParent.exists()) {
				LOG.debug("Selecting " + f + " relative to list file (" + fWithParent + ")");
				f = fWithParent;
			} else {
				LOG.debug("Non existing file " + f);
			}
		} else if (!f.exists()) {
			LOG.debug("Non existing file " + f);
		}
		return f;
	}

	/**
	 * @param controller
	 *            Controller that triggered progress, only console behaviour will be done
	 * @param next
	 *            File that is being processed, may be null at start
	 * @param index
	 *            between 1 and total (inclusive) when processing, otherwise 0
	 * @param total
	 *            total number of files to process
	 * @param exit
	 *            exitcode from processing, possibly null
	 */
	protected void progress(DisplayController controller, File next, int index, int total,
							Integer exit) {
		// Per-file lines appear only for a verbose console run. For example: "(2/5) [0]
		// /data/a.xml".
		if (this.verbose && controller instanceof ConsolePVMController) {
			if (index > 0) {
				if (exit == null) {
					consolePrintln(controller, String.format("(%d/%d) %s", index, total, next.getPath()));
				} else {
					consolePrintln(controller, String.format("(%d/%d) [%d] %s", index, total, exit,
							next.getPath()));
				}
			}
		} else {
			if (index == 0) {
				advertiseVerbosityInLog(controller);
			}
		}
	}

	void advertiseVerbosityInLog(DisplayController controller) {
		if (controller instanceof ConsolePVMController) {
			if (!this.verbose) {
				LOG.info("Set verbose=true to see per file progress on stdout");
			}
		} else {
			if (this.verbose) {
				LOG
						.info("Only applicable to console operation, ignoring verbose=true to see per file progress on stdout");
			}
		}
	}

	/** Writes a progress line to stdout; overridable. */
	protected void consolePrintln(DisplayController controller, String message) {
		System.out.println(message);
	}

	void wrapAndThrow(String msg, Exception e) throws TechErrorException {
		// A null message falls back to the cause's own message.
		throw new TechErrorException(msg == null ? e.getMessage() : msg, e);
	}

	// methods not implemented, this processor is a wrapper only
	public void setConfigValidator(ConfigFileValidator configValidator) {
	}

	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
	}

	public void setPvmConfig(final PvmConfig pvmConfig) {
	}

	public void setProgressTracker(final ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	public void setSummaryService(SummaryService summaryService) {
	}

	public void setPvgService(PVGService pvgService) {
	}

	@Override
	public RouteCertificates listDestinations() {
		return this.delegate.listDestinations();
	}

	public void setTranslator(ITranslator translator) {
	}

	// ////////////// setters/getters

	/**
	 * Name of the file in a selected directory which starts processing all .xml files in that
	 * directory.
	 * 
	 * @param scanTriggerMagicFilename
	 *            filename without path or null to disable this feature
	 */
	public void setScanTriggerMagicFilename(String scanTriggerMagicFilename) {
		this.scanTriggerMagicFilename = scanTriggerMagicFilename;
	}

	/**
	 * If set to true, logs every runProcessing per what is being processed.
	 * Only supported for console processing.
	 * 
	 * @param verbose
	 *            sets the verbosity level of logging
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
}
