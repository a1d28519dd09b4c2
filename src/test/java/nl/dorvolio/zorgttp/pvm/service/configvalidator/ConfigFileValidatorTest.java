/*
 * Checks ConfigFileValidator in two cases. Validating a default Translator against required keys
 * passes when every key is present. When a key is absent, the exception names only the absent one.
 * A PvmConfig that has an app name but no version is refused.
 */
package nl.dorvolio.zorgttp.pvm.service.configvalidator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;

import org.junit.Test;

public class ConfigFileValidatorTest {
	private final ConfigFileValidator validator = new ConfigFileValidator();

	@Test
	public void aMissingTranslatorKeyIsReported() throws Exception {
		RequiredTranslatorKeys keys = new RequiredTranslatorKeys();
		keys.setKeys(Arrays.asList("wizard.screen2.processing"));
		// The default Translator has this key, so this call must not throw.
		validator.validate(new Translator(), keys);

		keys.setKeys(Arrays.asList("wizard.screen2.processing", "no.such.key"));
		try {
			validator.validate(new Translator(), keys);
			fail();
		} catch (ConfigValidationException e) {
			// The message lists the absent key and leaves out the key that was found.
			assertTrue(e.getMessage().contains("no.such.key"));
			assertTrue(!e.getMessage().contains("wizard.screen2.processing"));
		}
	}

	@Test(expected = ConfigValidationException.class)
	public void aPvmConfigWithoutVersionIsRefused() throws Exception {
		PvmConfig config = new PvmConfig();
		config.setAppName("PVM");
		// Only appName is set; the unset version is what makes this call throw.
		validator.validatePvmConfig(config);
	}
}
