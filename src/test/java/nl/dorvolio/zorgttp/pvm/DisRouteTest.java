/*
 * Runs the DIS route on zip deliveries holding pakbon.txt and patient.txt, and checks the planning
 * check, the fixed-length output and how failures are reported. Each run writes the planning
 * jansen;DIS_2024.zip into support.standInData, makes a PKCS12 key once per test folder with
 * keytool, and passes the planning, CMT and key settings as properties. Reports land in the test
 * folder as name_report.xml, and a later run on the same name overwrites them.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class DisRouteTest {
	private static final String ROUTE = "routes/dis.xml";
	private static final String PATIENTS = line("111222333", "Jansen", "J", "19700101", "1", "1234AB", "202301", "A01")
			+ line("123456782", "de Vries", "P", "19820315", "2", "1011ZJ", "202302", "B02");

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	/**
	 * Lays out one patient line at widths 9, 24, 5, 8, 1, 6, 6 and 6, which is 65 characters plus
	 * CRLF; a longer value is not cut and would shift the fields after it.
	 */
	private static String line(String... fields) {
		return String.format("%-9s%-24s%-5s%-8s%-1s%-6s%-6s%-6s\r\n", (Object[]) fields);
	}

	private File delivery(String name, String user) throws Exception {
		// The pakbon line is the user name padded to 14 characters followed by 20240101, so an
		// empty user gives 14 blanks and no user name.
		return delivery(name, String.format("%-14s20240101\r\n", user), PATIENTS);
	}

	private File delivery(String name, String pakbon, String patients) throws Exception {
		File zip = new File(support.folder.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("pakbon.txt"));
			out.write(pakbon.getBytes(StandardCharsets.ISO_8859_1));
			if (patients != null) {
				out.putNextEntry(new ZipEntry("patient.txt"));
				out.write(patients.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return zip;
	}

	/** Runs the route with the planning "jansen;DIS_2024.zip" and the user's PKCS12 made by keytool. */
	private int run(File input, String... extraProperties) throws Exception {
		FileUtils.writeStringToFile(new File(support.standInData, "dis/aanleverplanning.txt"), "jansen;DIS_2024.zip\n", StandardCharsets.UTF_8);
		File p12 = new File(support.folder.getRoot(), "user.p12");
		// The key is made once per test folder, and keytool must exit with 0 before the route
		// runs.
		if (!p12.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pvm",
					"-keyalg", "RSA", "-dname", "CN=jansen", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "geheim")
					.inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// The four fixed settings come first and extraProperties follow them, so a test can pass a
		// second cmt.url after the first.
		String[] properties = new String[extraProperties.length + 4];
		properties[0] = "dis.aanleverplanning.url=" + support.url("/dis/pvm");
		properties[1] = "cmt.url=" + support.url("/cmt");
		properties[2] = "pvg.p12file=" + p12.getPath();
		properties[3] = "pvg.p12password=geheim";
		System.arraycopy(extraProperties, 0, properties, 4, extraProperties.length);
		return support.run(ROUTE, input, properties);
	}

	private String report(String name) throws Exception {
		return FileUtils.readFileToString(new File(support.folder.getRoot(), name + "_report.xml"), StandardCharsets.UTF_8);
	}

	@Test
	public void anExpectedDeliveryIsSentAsFixedLengthLinesWithBlankedIdentityAndItsPseudonyms() throws Exception {
		assertEquals(0, run(delivery("DIS_2024.zip", "jansen")));

		File zip = support.received("dis", "DIS_2024_pvm.zip");
		// Only the gender, period and code columns survive; every identifying column is blanked
		// but keeps its width.
		String first = line("", "", "", "", "1", "", "202301", "A01");
		String second = line("", "", "", "", "2", "", "202302", "B02");
		// the records are shuffled
		String data = RouteTestSupport.entry(zip, "data.xml");
		assertTrue(data, data.equals(first + second) || data.equals(second + first));
		String pseudonyms = RouteTestSupport.entry(zip, "pseudonyms.pvg");
		// Each pseudonym line holds a one-digit number and three classic pseudonyms, OS1B, OS1N
		// and OS1C, each with 28 word characters, once for each of the two records.
		assertTrue(pseudonyms, pseudonyms.matches("(?s)(\\d;OS1B\\w{28};OS1N\\w{28};OS1C\\w{28};\\s+){2}"));
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Statistics recordCount=\"2\" fatalCount=\"0\" warningCount=\"0\">"));
		// the anonymiser made patient_s1.txt beside the unpacked patient.txt
		File[] runs = new File(System.getProperty("java.io.tmpdir"), "pvm").listFiles();
		// runs[0] takes the first run directory under the temp pvm folder, and there
		// patient_s1.txt keeps the input order, unlike the shuffled data.xml.
		assertEquals(first + second, FileUtils.readFileToString(new File(runs[0], "unpacked/patient_s1.txt"), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void anUnexpectedDeliveryIsReportedWith2050() throws Exception {
		// DIS_2025.zip is not in the planning, yet the run still ends with 0 and only reports a
		// non-fatal 2050 naming the file and the user.
		assertEquals(0, run(delivery("DIS_2025.zip", "jansen")));
		assertTrue(report("DIS_2025"), report("DIS_2025").contains("<Error code=\"2050\" fatal=\"false\" count=\"1\">"));
		assertTrue(report("DIS_2025"), report("DIS_2025").contains("Geen aanlevering van &apos;DIS_2025.zip&apos; verwacht van &apos;jansen&apos;"));
	}

	@Test
	public void withoutUserNameInPakbonOrSettingsTheCheckFailsWith2051AndTheSettingIsTheFallback() throws Exception {
		File input = delivery("DIS_2024.zip", "");
		assertEquals(0, run(input));
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Error code=\"2051\" fatal=\"false\" count=\"1\">"));

		// an empty pakbon.txt has no user name either
		assertEquals(0, run(delivery("DIS_2024.zip", "", PATIENTS), "dis.aanleverplanning.username=jansen"));
		// With the user name taken from dis.aanleverplanning.username, the check passes with
		// Validation result 1 even though pakbon.txt is empty.
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Validation result=\"1\">"));
	}

	@Test
	public void aCheckThatFailsIsReportedWith2051() throws Exception {
		// a blank after cmt.url makes it no address
		assertEquals(0, run(delivery("DIS_2024.zip", "jansen"), "cmt.url=" + support.url("/cmt") + " "));
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Error code=\"2051\" fatal=\"false\" count=\"1\">"));
	}

	@Test
	public void aZipWithoutPatientTxtIsAFatalError() throws Exception {
		// The pakbon text is passed as is and no patient.txt is added, which is fatal 1011: exit
		// 20 and nothing received.
		assertEquals(20, run(delivery("DIS_2024.zip", "jansen        20240101\r\n", null)));
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Error code=\"1011\" fatal=\"true\" count=\"1\">"));
		assertNull(support.received("dis", "DIS_2024_pvm.zip"));
	}

	@Test
	public void withTheCmtUnreachableItIsReportedWith2052AndThePackageStaysLocal() throws Exception {
		File input = delivery("DIS_2024.zip", "jansen");
		// With the server stopped, the CMT cannot be reached, yet the run ends with 0, reports
		// 2052 and Sending result 5, and keeps DIS_2024_pvm.zip in the test folder.
		support.stopStandIn();
		assertEquals(0, run(input));
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Error code=\"2052\" fatal=\"false\" count=\"1\">"));
		assertTrue(report("DIS_2024"), report("DIS_2024").contains("<Sending result=\"5\"/>"));
		assertTrue(new File(support.folder.getRoot(), "DIS_2024_pvm.zip").isFile());
		assertNull(support.received("dis", "DIS_2024_pvm.zip"));
	}
}
