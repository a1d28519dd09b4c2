package nl.dorvolio.zorgttp.pvm.service.controller.impl;

import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.summary.SummaryService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * The base of a PvmFileProcessor that runs a primary processor and, when the subclass decides so, a secondary
 * processor on the same selected file.
 * <p>
 * Set the properties "primary", "secondary", "progressTracker", "workingDirService", "wizardState" and
 * "propertiesUtil"; both processors are configured as usual.
 * </p>
 */
public abstract class PvmFileProcessorWithSecondaryProcessor implements PvmFileProcessor, InitializingBean {
	/**
	 * Also used by the nested IgnoreDisplayController.
	 */
	private static final Logger LOGGER = Logger.getLogger(PvmFileProcessorWithSecondaryProcessor.class);

	/**
	 * Both processors run on the selected file of the shared wizardState.
	 */
	protected PvmFileProcessor primary;
	protected PvmFileProcessor secondary;
	protected WizardState wizardState;
	protected ProgressTracker progressTracker;
	protected WorkingDirService workingDirService;
	protected PropertiesUtil propertiesUtil;

	public void setPrimary(PvmFileProcessor primary) {
		this.primary = primary;
	}

	public void setSecondary(PvmFileProcessor secondary) {
		this.secondary = secondary;
	}

	@Override
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	// not used, the wrapped processors have their own
	@Override
	public void setConfigValidator(ConfigFileValidator configValidator) {
	}

	/**
	 * This setter and the others like it accept their argument and drop it. A bean definition may
	 * still set them without effect, because each wrapped processor is given its own.
	 */
	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig) {
	}

	@Override
	public void setSummaryService(SummaryService summaryService) {
	}

	@Override
	public void setPvgService(PVGService pvgService) {
	}

	@Override
	public void setTranslator(ITranslator translator) {
	}

	/**
	 * A display that shows nothing and agrees to send: for a processor run without the user.
	 */
	public static class IgnoreDisplayController implements DisplayController {

		/**
		 * Holds no state, so one instance can serve any number of runs.
		 */
		public IgnoreDisplayController() {
		}

		@Override
		public boolean confirmSend(ProcessingResult result) {
			// Always agrees, so a processor driven by this display sends without asking.
			return true;
		}

		@Override
		public int getExitCodeOnAbort() {
			// An abort maps to exit code 0.
			return 0;
		}

		@Override
		public void showTechError(String message, String cause) {
			// The error only goes to the log as a warning; nothing is shown to the user.
			LOGGER.warn("Technical error (not shown): " + message + ", cause: " + cause);
		}
	}

	/**
	 * Passes all progress on to the delegate, but never finishes it: the wrapping processor does that.
	 */
	public static class NeverEndingProgressTracker implements ProgressTracker {
		/**
		 * Must not be null: every method except setFinished calls it.
		 */
		private final ProgressTracker delegate;

		public NeverEndingProgressTracker(ProgressTracker delegate) {
			this.delegate = delegate;
		}

		@Override
		public void setDeterministic(boolean deterministic) {
			delegate.setDeterministic(deterministic);
		}

		@Override
		public boolean isDeterministic() {
			return delegate.isDeterministic();
		}

		@Override
		public void setMessage(String message) {
			delegate.setMessage(message);
		}

		@Override
		public void setMaxProgress(int maxProgress) {
			delegate.setMaxProgress(maxProgress);
		}

		@Override
		public int getMaxProgress() {
			return delegate.getMaxProgress();
		}

		@Override
		public void setProgress(int progress) {
			delegate.setProgress(progress);
		}

		/**
		 * Both true and false are dropped, so a wrapped processor can neither finish the shared
		 * tracker nor reset its finished flag.
		 */
		@Override
		public void setFinished(boolean finished) {
			// the wrapping processor finishes
		}

		@Override
		public void setFinishingAllowed(boolean finishingAllowed) {
			// Permission to finish is still passed on; only the finished state itself is held
			// back.
			delegate.setFinishingAllowed(finishingAllowed);
		}
	}
}
