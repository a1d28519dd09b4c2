package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis.DisGeneratorNGGV;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.DirectFieldLabelSelector;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.vws.VWSGenericGenerator;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

/**
 * Each generator family against a pseudonym computed here with MessageDigest over the documented basis.
 */
public class GeneratorsTest {

	private static final String SALT = "          ";

	private static String md5(String basis, boolean upper) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(basis.getBytes(StandardCharsets.ISO_8859_1))) {
			hex.append(String.format(upper ? "%02X" : "%02x", b));
		}
		return hex.toString();
	}

	private static PseudonimizationRecordContext person(String name, String initials, String gender, String birthdate) {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setName(name);
		pc.setInitials(initials);
		pc.setGender(gender);
		pc.setBirthdate(birthdate);
		return pc;
	}

	private static PseudonimizationRecordContext bsn(String bsn) {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setBSN(bsn);
		pc.setBirthdate("19800102");
		return pc;
	}

	private static void assertDeterministic(PseudonymGenerator g, PseudonimizationRecordContext a,
			PseudonimizationRecordContext sameAsA, PseudonimizationRecordContext other) {
		assertEquals(g.generate(a), g.generate(sameAsA));
		assertNotEquals(g.generate(a), g.generate(other));
	}

	@Test
	public void os1bHashesTheNineDigitBsnWithSalt() throws Exception {
		GeneratorOS1B g = new GeneratorOS1B();
		assertEquals("OS1B" + md5("012345678" + SALT, true).substring(0, 28), g.generate(bsn("12345678")));
		assertEquals("OS1B" + md5("123456782" + SALT, true).substring(0, 28), g.generate(bsn("123456782")));
		assertEquals("OS1B" + SALT + SALT + "        ", g.generate(bsn("000000000")));
		assertDeterministic(g, bsn("123456782"), bsn("123456782"), bsn("111222333"));
	}

	@Test
	public void os1nHashesTheNormalisedNameBirthdateGenderAndInitial() throws Exception {
		GeneratorOS1N g = new GeneratorOS1N();
		String expected = "OS1N" + md5("BERG    " + "19800102" + "1" + "J" + SALT, true).substring(0, 28);
		assertEquals(expected, g.generate(person("van der Berg", "jp", "M", "19800102")));
		assertDeterministic(g, person("Van der Berg", "J", "m", "19800102"), person("BERG", "J.", "1", "19800102"),
				person("Van der Berg", "J", "m", "19800103"));
	}

	@Test
	public void la1lHashesTwiceOverTwoNameCharactersAndMvxGender() throws Exception {
		String inner = md5(md5("BE" + "19800102" + "V", true).substring(0, 24), false);
		String expected = "OS1L" + md5(("IVV_KEY:" + inner.substring(8)).toUpperCase(), true).substring(0, 28);
		GeneratorLA1L g = new GeneratorLA1L();
		assertEquals(expected, g.generate(person("de Vries-Berg", null, "V", "19800102")));
		assertDeterministic(g, person("Berg", null, "2", "19800102"), person("Bentinck", null, "F", "19800102"),
				person("Berg", null, "1", "19800102"));
	}

	@Test
	public void disNggvUsesTheDisNormaliserAndTheRawBirthdate() throws Exception {
		DisGeneratorNGGV g = new DisGeneratorNGGV();
		g.setNameFieldSelector(new DirectFieldLabelSelector("naam"));
		g.setBirthDateField("geboortedatum");
		g.setGenderField("geslacht");
		g.setInitialsField("voorletters");
		g.setType("N");
		String expected = "OS1N" + md5("VRIESJAN" + "1980-01-02" + "2" + "A" + SALT, true).substring(0, 28);
		assertEquals(expected, g.generate(dis("de Vries-Jansen", "1980-01-02", "V", "a.b.")));
		assertDeterministic(g, dis("Jansen", "1980-01-02", "V", "A"), dis("JANSEN", "1980-01-02", "F", "A"),
				dis("Jansen", "1980-01-02", "M", "A"));
		assertEquals("OS1N" + SALT + SALT + "        ", g.generate(dis("Jansen", "1980-01-02", "V", " ")));
	}

	private static PseudonimizationRecordContext dis(String name, String birthdate, String gender, String initials) {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setValue("naam", name);
		pc.setValue("geboortedatum", birthdate);
		pc.setValue("geslacht", gender);
		pc.setValue("voorletters", initials);
		return pc;
	}

	@Test
	public void parelsnoerJustifiesTheBsnFoundByItsLabel() throws Exception {
		GeneratorParelsnoer g = new GeneratorParelsnoer();
		assertEquals("OS1E" + md5("19800102" + "012345678" + SALT, true).substring(0, 28), g.generate(bsn(" 12345678")));
		assertDeterministic(g, bsn("123456782"), bsn("123456782 "), bsn("111222333"));
	}

	@Test
	public void vwsPseudonymCarriesTheTruncatedShaAndChecksum() throws Exception {
		VWSGenericGenerator g = new VWSGenericGenerator();
		GenericField bsnField = new GenericField();
		bsnField.setLabel("built-in:BSN");
		bsnField.setManipulators(Collections.<Justifier> emptyList());
		g.setLabels(Arrays.asList(bsnField));
		g.setCustomer("KLANT");
		g.setPdKind("BSN");
		g.setTtpId((short) 258);
		g.afterPropertiesSet();

		String pseudonym = g.generate(bsn("123456782"));
		assertTrue(pseudonym, pseudonym.matches("KLANT-H-BSN-[A-Za-z0-9+/]{32}"));
		byte[] payload = Base64.decodeBase64(pseudonym.substring("KLANT-H-BSN-".length()));
		byte[] hash = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("123456782".getBytes(StandardCharsets.UTF_8)), 16);
		byte[] inner = ArrayUtils.addAll(new byte[] { 1, 1, 2 }, hash);
		byte[] checksum = MessageDigest.getInstance("SHA-256")
				.digest(ArrayUtils.addAll("KLANT-H-BSN-".getBytes(StandardCharsets.UTF_8), inner));
		assertArrayEquals(ArrayUtils.addAll(inner, Arrays.copyOf(checksum, 5)), payload);
		assertDeterministic(g, bsn("123456782"), bsn("123456782"), bsn("111222333"));
	}

	@Test
	public void namesThatCannotBecomeLatin1AreInvalid() {
		GeneratorOS1N g = new GeneratorOS1N();
		assertTrue(g.isNameValid("Zoë d'Ancona-Śliwa"));
		assertFalse(g.isNameValid("Łukasz"));
		assertFalse(g.isNameValid("Berg\u0007"));
	}
}
