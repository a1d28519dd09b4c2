/*
 * Builds a Formulas with MD5 and name-normalisation rules whose iteration cap is a parameter, then
 * checks the results of normalizeName. Prefixes and punctuation are stripped pass after pass until
 * the name is stable or the cap is reached. Gender codes 2 and V keep only the part after the
 * hyphen of a double name. The last test shows the two character normalisers, and that
 * normalizeName gives a different result once the Dis one is set.
 */
package nl.dorvolio.zorgttp.pvm.service.formulas;

import static org.junit.Assert.assertEquals;

import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DisCharacterNormalizerImpl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.NameNormalisationRulesImpl;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.CharacterNormalizer;

import org.junit.Test;

public class FormulasTest {

	private final Formulas formulas = configured(25);

	/**
	 * Formulas and the rules point at each other: the rules get f and f gets the rules.
	 * MD5Impl.getInstance declares a checked exception, which is rethrown as an AssertionError.
	 */
	private static Formulas configured(int maxIterationCount) {
		Formulas f = new Formulas();
		try {
			f.setMd5(MD5Impl.getInstance());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		NameNormalisationRulesImpl rules = new NameNormalisationRulesImpl();
		rules.setMaxIterationCount(maxIterationCount);
		rules.setFormulas(f);
		f.setNameNormalisationRules(rules);
		return f;
	}

	@Test
	public void nameRulesDropPrefixesAndPunctuationUntilStable() {
		assertEquals("BERG", formulas.normalizeName("VAN DER BERG", "1"));
		assertEquals("BERG", formulas.normalizeName("BERG, VAN DEN", "9"));
		assertEquals("HOOFT", formulas.normalizeName("'T HOOFT", "M"));
		assertEquals("MULLER", formulas.normalizeName(" MÜLLER ", "1"));
		// A lone prefix stays, because dropping it would leave nothing.
		assertEquals("DE", formulas.normalizeName("DE", "1"));
	}

	@Test
	public void womenKeepTheirOwnNameOfADoubleName() {
		assertEquals("JANSEN", formulas.normalizeName("DE VRIES-JANSEN", "2"));
		assertEquals("JANSEN", formulas.normalizeName("DE VRIES-JANSEN", "V"));
		// Gender 1 keeps both parts, joined without prefix or hyphen.
		assertEquals("VRIESJANSEN", formulas.normalizeName("DE VRIES-JANSEN", "1"));
	}

	@Test
	public void nameRulesStopAfterMaxIterationCount() {
		// With a cap of 1, only one pass runs: VAN is dropped and DER survives.
		assertEquals("DER BERG", configured(1).normalizeName("VAN DER BERG", "1"));
	}

	@Test
	public void characterNormalizersFoldLettersAndReplaceOtherCharacters() {
		String name = "Ångström-d'Éa 3×ł";
		// The plain normaliser folds accented letters, keeps the hyphen and apostrophe, and turns
		// × and ł into spaces.
		assertEquals("ANGSTROM-D'EA 3  ", new CharacterNormalizer().justify(name));

		formulas.setCharacterNormalizer(new DisCharacterNormalizerImpl());
		byte[] chars = formulas.encodeTo8859_1(name);
		formulas.universalNameChars(chars);
		// The Dis normaliser works in place on the Latin-1 bytes and also turns the hyphen and
		// apostrophe into spaces.
		assertEquals("ANGSTROM D EA    ", formulas.decodeFrom8859_1(chars));
		// With the Dis normaliser set, gender 2 no longer keeps only JANSEN.
		assertEquals("VRIESJANSEN", formulas.normalizeName("DE VRIES-JANSEN", "2"));
	}
}
