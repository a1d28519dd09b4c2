/*
 * Declares what a route's file processor offers to the wizard. Collaborators such as the
 * translator, configuration, validator, summary and PVG services come in through setters. The
 * controller then asks for a run and gets back its exit code. The interface fixes no order for
 * these calls, so each implementation decides which setters it needs.
 */
package nl.dorvolio.zorgttp.pvm.service.controller;

import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.summary.SummaryService;

/**
 * Processes the file selected in the wizard state of a route, driven by a display controller.
 */
public interface PvmFileProcessor {

	/**
	 * @return the exit code of the run.
	 */
	Integer runProcessing(DisplayController controller) throws TechErrorException;

	/**
	 * Reports an incomplete setup by throwing ConfigValidationException. ConfigFileValidator,
	 * passed in through setConfigValidator, offers both the translator-key check and the app name
	 * and version check.
	 */
	void validateConfig() throws ConfigValidationException;

	/**
	 * Returns the RouteCertificates holding the destination list that the route delivers to.
	 */
	RouteCertificates listDestinations();

	void setWizardState(WizardState wizardState);

	void setProgressTracker(ProgressTracker progressTracker);

	void setConfigValidator(ConfigFileValidator configValidator);

	void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys);

	void setPvmConfig(PvmConfig pvmConfig);

	void setSummaryService(SummaryService summaryService);

	void setPvgService(PVGService pvgService);

	void setTranslator(ITranslator translator);
}
