/*
 * Runs the TRES routes sbg, santeon and santeon-bulk through PVMRunner, with TRES answered by the
 * server RouteTestSupport starts for one user, pvm. sbg encrypts patient attributes on the way
 * out. The santeon routes receive TRES-encrypted BSNs, decrypt them and pseudonymise the plain
 * value. They also need a PKCS12 certificate made with keytool, whose organisation must match the
 * delivery's tresOnBehalfUser header. Several tests stop the server to see how each route reports
 * an unreachable TRES.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.services.tres.TresCredentialsBean;
import nl.dorvolio.zorgttp.pvm.services.tres.TresEncryptionService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The TRES routes (sbg, santeon, santeon-bulk) through the start, with TRES from the stand-in.
 */
public class TresRoutesTest {
	/**
	 * Shape of an encrypted value: 3, then three word-or-hyphen segments, then any 44 characters,
	 * all separated by ::.
	 */
	private static final Pattern TRES_VALUE = Pattern.compile("3::[\\w-]+::[\\w-]+::[\\w-]+::.{44}");

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Before
	public void tresUser() throws Exception {
		// Runs after the rule's before(), so standInData exists; settings() must pass this same
		// password for the user to be accepted.
		FileUtils.writeStringToFile(new File(support.standInData, "tres-users.properties"), "pvm=geheim\n", StandardCharsets.UTF_8);
	}

	private String[] settings(String project, String password, String... more) {
		// The five TRES lines come first and any extra lines follow; run() writes them all below
		// pvg.url.
		String[] lines = { "tres.url=" + support.url("/"), "tres.domain=zorgttp", "tres.project=" + project,
				"tres.username=pvm", "tres.password=" + password };
		String[] all = new String[lines.length + more.length];
		System.arraycopy(lines, 0, all, 0, lines.length);
		System.arraycopy(more, 0, all, lines.length, more.length);
		return all;
	}

	private String report(File input) throws Exception {
		return FileUtils.readFileToString(new File(input.getParentFile(), input.getName().replace(".xml", "_report.xml")),
				StandardCharsets.UTF_8);
	}

	@Test
	public void sbgPatientAttributesAreDerivedAndEncrypted() throws Exception {
		File input = support.file("sbg.xml", "<ZorgTTP><PVM><Record sourceRef=\"1\" type=\"01\"><BSN>111222333</BSN><Data>"
				+ "<Patient postcodegebied=\"1234\" geboortelandPatient=\"NL\" geboortelandMoeder=\"MA\" geboortelandVader=\"NL\"/>"
				+ "<tres value=\"vertrouwelijk\"/></Data></Record></PVM></ZorgTTP>");
		assertEquals(0, support.run("routes/sbg.xml", input, settings("sbg", "geheim")));

		String data = RouteTestSupport.entry(support.received("sbg", "sbg.zip"), "data.xml");
		// The route adds herkomst and ses, plus a descriptor, JSON escaped into an attribute, with
		// pc, pat, mdr and vdr all true.
		assertTrue(data, data.contains("herkomst=\"3\"") && data.contains("ses=\"0.85\""));
		assertTrue(data, data.contains("tres-descriptor=\"{&quot;pc&quot;:true,&quot;pat&quot;:true,&quot;mdr&quot;:true,&quot;vdr&quot;:true}\""));
		// Neither the source attribute names nor their plain values may remain.
		for (String plain : new String[] { "postcodegebied", "geboortelandMoeder", "1234", "vertrouwelijk" }) {
			assertFalse(plain, data.contains(plain));
		}
		// At the t of tres-value the first alternative matches, so each attribute is counted once;
		// both values found must have the encrypted shape.
		Matcher values = Pattern.compile("(tres-value|value)=\"([^\"]*)\"").matcher(data);
		int count = 0;
		while (values.find()) {
			assertTrue(values.group(2), TRES_VALUE.matcher(values.group(2)).matches());
			count++;
		}
		assertEquals(2, count);
	}

	@Test
	public void withTresDownTheConnectionCheckStopsTheRun() throws Exception {
		File input = support.file("sbg.xml", "<ZorgTTP><PVM/></ZorgTTP>");
		support.stopStandIn();
		// With the server stopped before the run, PVMRunner returns 100 and writes no report.
		assertEquals(100, support.run("routes/sbg.xml", input, settings("sbg", "geheim")));
		assertFalse(new File(input.getParentFile(), "sbg_report.xml").exists());
	}

	/**
	 * Encrypts one value through TresEncryptionService against the same server and credentials the
	 * routes use, so deliveries carry values the route can decrypt.
	 */
	private String encrypted(String project, String value) {
		TresCredentialsBean credentials = new TresCredentialsBean();
		credentials.setServerUrl(support.url("/"));
		credentials.setServer("zorgttp");
		credentials.setProject(project);
		credentials.setUsername("pvm");
		credentials.setPassword("geheim");
		TresEncryptionService tres = new TresEncryptionService();
		tres.setCredentials(credentials);
		return tres.encrypt(Collections.singletonMap("v", value)).get("v");
	}

	private File santeonDelivery(String hospital) throws Exception {
		StringBuilder records = new StringBuilder();
		String[] bsns = { "111222333", "123456789" };
		for (int i = 0; i < bsns.length; i++) {
			// Record i carries the i-th BSN encrypted for project santeon, with diagnose D0 or D1.
			records.append("<Record sourceRef=\"" + (i + 1) + "\" type=\"01\"><sourceValue label=\"tres:bsn\">" + encrypted("santeon", bsns[i])
					+ "</sourceValue><Data><Diagnose>D" + i + "</Diagnose></Data></Record>");
		}
		return support.file("santeon.xml", "<ZorgTTP><PVM><Header><tresOnBehalfUser>" + hospital + "</tresOnBehalfUser></Header>"
				+ records + "</PVM></ZorgTTP>");
	}

	private String p12(String dname) throws Exception {
		File p12 = new File(support.folder.getRoot(), "pvm.p12");
		// Makes an RSA key pair with the given distinguished name in a PKCS12 keystore valid for
		// two days; keytool must exit with 0. Each test calls this once, since it always writes
		// pvm.p12.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pvm",
				"-keyalg", "RSA", "-dname", dname, "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "geheim",
				"-validity", "2").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		return "pvg.p12file=" + p12.getPath();
	}

	@Test
	public void santeonTresValuesAreDecryptedBeforeTheyArePseudonymised() throws Exception {
		File input = santeonDelivery("Ziekenhuis A");
		assertEquals(0, support.run("routes/santeon.xml", input,
				settings("santeon", "geheim", p12("CN=PVM gebruiker, OU=Oncologie, O=Ziekenhuis A, C=NL"), "pvg.p12password=geheim")));

		String report = report(input);
		// The plain 123456789 in the report shows the check ran after decryption. Of the two BSNs,
		// one gets a hex pseudonym and the other a blank one of OS1B plus 28 spaces.
		assertTrue(report, report.contains("<OffendingData>123456789</OffendingData>"));
		assertFalse(report, report.contains("code=\"1010\""));
		String pseudonyms = RouteTestSupport.entry(support.received("santeon", "santeon.zip"), "pseudonyms.pvg");
		assertTrue(pseudonyms, pseudonyms.matches("(?s).*;OS1B[0-9A-F]{28};.*") && pseudonyms.contains(";OS1B" + " ".repeat(28) + ";"));
	}

	@Test
	public void aCertificateOfAnotherHospitalIsAFatalError() throws Exception {
		File input = santeonDelivery("Ziekenhuis B");
		assertEquals(20, support.run("routes/santeon.xml", input,
				settings("santeon", "geheim", p12("CN=PVM gebruiker, O=Ziekenhuis A, C=NL"), "pvg.p12password=geheim")));
		// The certificate's organisation and the header's hospital appear together as offending
		// data, and nothing is sent.
		assertTrue(report(input).contains("<OffendingData>Ziekenhuis A/Ziekenhuis B</OffendingData>"));
		assertNull(support.received("santeon", "santeon.zip"));
	}

	@Test
	public void aCertificateThatCannotBeReadIsAFatalError() throws Exception {
		File input = santeonDelivery("Ziekenhuis A");
		// Only the keystore password is wrong here, and the run fails with fatal error 1011.
		assertEquals(20, support.run("routes/santeon.xml", input,
				settings("santeon", "geheim", p12("CN=PVM gebruiker, O=Ziekenhuis A, C=NL"), "pvg.p12password=fout")));
		assertTrue(report(input).contains("<Error code=\"1011\" fatal=\"true\""));
		assertNull(support.received("santeon", "santeon.zip"));
	}

	@Test
	public void inBulkAWrongTresPasswordIsReported() throws Exception {
		File input = santeonDelivery("Ziekenhuis A");
		assertEquals(20, support.run("routes/santeon-bulk.xml", input,
				settings("santeon", "fout", p12("CN=PVM gebruiker, O=Ziekenhuis A, C=NL"), "pvg.p12password=geheim")));
		String report = report(input);
		// A TRES password that differs from tres-users.properties gives fatal error 1003, with the
		// TRES error text as offending data.
		assertTrue(report, report.contains("<Error code=\"1003\" fatal=\"true\""));
		assertTrue(report, report.contains("<OffendingData>error.10</OffendingData>"));
		assertTrue(report, report.contains("<OffendingData>[TRES-ERROR:10]_"));
	}

	@Test
	public void inBulkAnUnreachableTresIsReported() throws Exception {
		File input = santeonDelivery("Ziekenhuis A");
		// The delivery must be built before the server stops, because encrypted() calls it.
		support.stopStandIn();
		assertEquals(20, support.run("routes/santeon-bulk.xml", input,
				settings("santeon", "geheim", p12("CN=PVM gebruiker, O=Ziekenhuis A, C=NL"), "pvg.p12password=geheim")));
		String report = report(input);
		assertTrue(report, report.contains("<OffendingData>failed.exception</OffendingData>"));
		// The delivery has two records, and the non-fatal 2001 error carries count 2.
		assertTrue(report, report.contains("<Error code=\"2001\" fatal=\"false\" count=\"2\">"));
	}

	@Test
	public void inBulkEveryRecordIsDecryptedAndPseudonymised() throws Exception {
		// One encryption serves all 300 records; every pseudonyms.pvg line must be a record number
		// followed by a filled OS1B pseudonym.
		String value = encrypted("santeon", "111222333");
		StringBuilder records = new StringBuilder();
		for (int i = 1; i <= 300; i++) {
			records.append("<Record sourceRef=\"" + i + "\" type=\"01\"><sourceValue label=\"tres:bsn\">" + value
					+ "</sourceValue><Data/></Record>");
		}
		File input = support.file("bulk.xml", "<ZorgTTP><PVM>" + records + "</PVM></ZorgTTP>");
		assertEquals(0, support.run("routes/santeon-bulk.xml", input,
				settings("santeon", "geheim", p12("CN=PVM gebruiker, O=Ziekenhuis A, C=NL"), "pvg.p12password=geheim")));
		File zip = support.received("santeon", "bulk.zip");
		assertNotNull(zip);
		String[] lines = RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n");
		assertEquals(300, lines.length);
		for (String line : lines) {
			assertTrue(line, line.matches("\\d+;OS1B[0-9A-F]{28};"));
		}
		// getAllStackTraces lists only live threads; each pvmXMLprocessor thread gets two seconds
		// to end before it is reported as left running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("pvmXMLprocessor")) {
				t.join(2000);
				assertFalse(t.getName() + " left running", t.isAlive());
			}
		}
	}
}
