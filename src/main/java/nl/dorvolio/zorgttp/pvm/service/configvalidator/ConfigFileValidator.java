/*
 * Runs two separate checks before a run, each throwing ConfigValidationException. validate needs a
 * translator and checks every required key. validatePvmConfig needs an application name and
 * version.
 */
package nl.dorvolio.zorgttp.pvm.service.configvalidator;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;

import org.apache.commons.lang.StringUtils;

/**
 * Checks, before a run, that the translator has every required key and that the application
 * configuration is complete.
 */
public class ConfigFileValidator {

	public void validate(ITranslator translator, RequiredTranslatorKeys requiredTranslatorKeys)
			throws ConfigValidationException {
		if (translator == null) {
			throw new ConfigValidationException("No translator configured");
		}
		// All missing keys are collected before anything is thrown, so one message lists every
		// gap, e.g. "Missing translations for [a, b]".
		List<String> missing = new ArrayList<String>();
		// A null key set skips the key check, so only the translator itself is required.
		if (requiredTranslatorKeys != null) {
			for (String key : requiredTranslatorKeys.getKeys()) {
				if (!translator.isTranslationAvailable(key)) {
					missing.add(key);
				}
			}
		}
		if (!missing.isEmpty()) {
			throw new ConfigValidationException("Missing translations for " + missing);
		}
	}

	public void validatePvmConfig(PvmConfig pvmConfig) throws ConfigValidationException {
		// isBlank counts null, empty and whitespace-only text as missing. A null config fails the
		// same way.
		if (pvmConfig == null || StringUtils.isBlank(pvmConfig.getAppName())
				|| StringUtils.isBlank(pvmConfig.getAppVersion())) {
			throw new ConfigValidationException("The pvmConfig needs an appName and an appVersion");
		}
	}
}
