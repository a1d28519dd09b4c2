/*
 * Builds AW317 messages from a template in which only the BSN, birth date and care-period end date
 * vary. It runs the WLZ route on them and reads the report and the sent package.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * The WLZ route (routes/wlz.xml): an iWlz AW317 message checked by routes/wlz/AW317.xsl, then pseudonymised.
 */
public class WlzRouteTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	private File message(String bsn, String geboortedatum, String einddatum) throws Exception {
		return support.file("aw317.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<Bericht xmlns=\"http://www.istandaarden.nl/iwlz/2_2/aw317/schema\"><Header><BerichtCode>317</BerichtCode>"
				+ "<Dagtekening>2024-03-01</Dagtekening></Header><Client><Bsn>" + bsn + "</Bsn><Geboortedatum>" + geboortedatum
				+ "</Geboortedatum><Geslacht>2</Geslacht><Zorgperiode><Begindatum>2024-02-01</Begindatum><Einddatum>"
				+ einddatum + "</Einddatum><Zorgzwaartepakket>4VV</Zorgzwaartepakket></Zorgperiode></Client></Bericht>");
	}

	private String report(File input) throws Exception {
		return FileUtils.readFileToString(new File(input.getParentFile(), "aw317_report.xml"), StandardCharsets.UTF_8);
	}

	@Test
	public void aMessageBreakingTheRulesIsReportedWithTheStyleSheetsDiagnostics() throws Exception {
		// Against Dagtekening 2024-03-01 and Begindatum 2024-02-01, this birth date lies after the
		// message date and the end date lies before the start.
		File input = message("123456789", "2024-05-01", "2024-01-31");
		// Rule breaches do not stop the run: it returns 0 with validation result 2 and a non-fatal
		// 4001 error, and the package is still sent.
		assertEquals(0, support.run("routes/wlz.xml", input));
		String report = report(input);
		assertTrue(report, report.contains("<Validation result=\"2\">"));
		assertTrue(report, report.contains("<IWlzValidation count=\"3\">"));
		assertTrue(report, report.contains("<Fout code=\"TR001\" returnCode=\"8001\" location=\"/Bericht/Client/Bsn\">"));
		assertTrue(report, report.contains("<Fout code=\"TR002\" returnCode=\"8002\" location=\"/Bericht/Client/Geboortedatum\">"));
		assertTrue(report, report.contains("<Fout code=\"TR003\" returnCode=\"8003\" location=\"/Bericht/Client/Zorgperiode\">"));
		assertTrue(report, report.contains("<Error code=\"4001\" fatal=\"false\""));
		String header = RouteTestSupport.entry(support.received("wlz", "aw317.zip"), "aw317_report_header.xml");
		// The report header sent along lists the codes but not the Fout elements.
		assertTrue(header, header.contains("<Code>TR002</Code>") && !header.contains("<Fout "));
	}

	@Test
	public void aMessageKeepingTheRulesIsPseudonymisedWithoutErrors() throws Exception {
		// The BSN is wrapped in a newline and spaces to show these are stripped before
		// pseudonymising.
		File input = message("\n  123456782\n", "1940-05-01", "2024-03-01");
		assertEquals(0, support.run("routes/wlz.xml", input));
		String report = report(input);
		assertTrue(report, report.contains("<Validation result=\"1\">") && report.contains("<IWlzValidation count=\"0\">"));
		File zip = support.received("wlz", "aw317.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		assertTrue(data, data.contains("<Zorgzwaartepakket>4VV</Zorgzwaartepakket>"));
		assertFalse(data, data.contains("123456782") || data.contains("1940-05-01"));
		// The expected pseudonym is OS1B followed by the MD5 of the nine-digit BSN plus ten
		// spaces, in uppercase hex cut to 28 characters; record number 1 leads the line.
		String os1b = "OS1B" + DigestUtils.md5Hex("123456782" + " ".repeat(10)).toUpperCase().substring(0, 28);
		assertTrue(RouteTestSupport.entry(zip, "pseudonyms.pvg").startsWith("1;" + os1b + ";"));
	}
}
