/*
 * Runs the CSV route on semicolon- or tab-separated patient files and checks what is received and
 * what the report says. Each test writes a practice file next to the input and runs the route with
 * support.run. It then reads entries of the zip that support.received returns, or the report
 * written beside the input. A null from support.received means nothing was sent.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;

public class CsvRouteTest {
	private static final String ROUTE = "routes/csv.xml";
	private static final String HEADER = "BSN;Geboortedatum;Naam;Voorletters;Geslacht;Postcode;Consultdatum;ICPC\n";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	/**
	 * Every input needs PRAKTIJK.csv in the same folder, and its AGB code 01012345 is what comes
	 * out as the Praktijk element.
	 */
	private File delivery(String name, String content) throws Exception {
		support.file("PRAKTIJK.csv", "AGBCODE;NAAM\n01012345;De Linde\n");
		return support.file(name, content);
	}

	/**
	 * The report sits beside the input, named after it up to the last dot, so patients.csv gives
	 * patients_report.xml.
	 */
	private String report(File input) throws Exception {
		return FileUtils.readFileToString(new File(input.getParentFile(),
				StringUtils.substringBeforeLast(input.getName(), ".") + "_report.xml"), StandardCharsets.UTF_8);
	}

	@Test
	public void aCsvOfPatientsIsConvertedPseudonymisedAndDelivered() throws Exception {
		File input = delivery("patients.csv", HEADER
				+ "111222333;01-01-1970;Jansen;J;male;1234AB;15-03-2024;K86\n"
				+ "123456782;15-03-1982;de Vries;P;female;2345BC;02-04-2024;\n"
				+ "123456782;15-03-1982;de Vries;P;female;2345BC;02-04-2024;\n"
				+ "010000008;31-12-1999;Bakker;A;female;3456CD;20-05-2023;R74\n");
		// The period start drops the Bakker row, whose consult is on 20-05-2023, and the second de
		// Vries row is an exact duplicate, which leaves two records.
		assertEquals(0, support.run(ROUTE, input, "csv.period.start=20240101"));

		File zip = support.received("csv", "patients.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		assertEquals("duplicate and out-of-period rows are left out", 2, StringUtils.countMatches(data, "<Record"));
		// 15-03-2024 is day 75 of a year that starts on a Monday, so (75 - 1) / 7 + 1 gives week
		// 11; the empty ICPC of de Vries comes out as onbekend.
		assertTrue(data, data.contains("<Praktijk>01012345</Praktijk>") && data.contains("<ConsultWeek>11</ConsultWeek>")
				&& data.contains("<ICPC>onbekend</ICPC>"));
		assertEquals(2, RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n").length);
		// Checking for male also covers female, which contains it, so no gender text may remain at
		// all.
		for (String identifying : new String[] { "111222333", "Jansen", "01-01-1970", "1234AB", "male" }) {
			assertFalse(identifying, data.contains(identifying));
		}
		assertTrue(report(input).contains("<Validation result=\"1\">"));
	}

	@Test
	public void aTabSeparatedFileIsChosenByItsNameAndConvertedThroughATemporaryFile() throws Exception {
		File input = delivery("patients.tsv", (HEADER + "111222333;01-01-1970;Jansen;J;male;1234AB;15-03-2024;K86\n").replace(';', '\t'));
		assertEquals(0, support.run(ROUTE, input));
		assertTrue(RouteTestSupport.entry(support.received("csv", "patients.zip"), "data.xml").contains("<ICPC>K86</ICPC>"));
	}

	@Test
	public void aFileNameWithAnAmpersandIsConvertedAndDelivered() throws Exception {
		File input = delivery("jan&feb.csv", HEADER + "111222333;01-01-1970;Jansen;J;male;1234AB;15-03-2024;K86\n");
		assertEquals(0, support.run(ROUTE, input));
		assertTrue(RouteTestSupport.entry(support.received("csv", "jan&feb.zip"), "data.xml").contains("<ICPC>K86</ICPC>"));
	}

	@Test
	public void aColumnNotNamedExactlyIsReportedAndNothingIsSent() throws Exception {
		// Only the case of one column name differs from HEADER, and that alone makes the run
		// fatal: exit 20, error 1002 and nothing received.
		File input = delivery("patients.csv", HEADER.replace("ICPC", "icpc") + "111222333;01-01-1970;Jansen;J;male;1234AB;15-03-2024;K86\n");
		assertEquals(20, support.run(ROUTE, input));
		assertTrue(report(input).contains("<Error code=\"1002\" fatal=\"true\""));
		assertNull(support.received("csv", "patients.zip"));
	}

	@Test
	public void anOverlongCellIsReportedAndNothingIsSent() throws Exception {
		// A single 513-character Naam cell fails the whole file in the same way.
		File input = delivery("patients.csv", HEADER + "111222333;01-01-1970;" + StringUtils.repeat('x', 513) + ";J;male;1234AB;15-03-2024;K86\n");
		assertEquals(20, support.run(ROUTE, input));
		assertTrue(report(input).contains("<Error code=\"1002\" fatal=\"true\""));
		assertNull(support.received("csv", "patients.zip"));
	}
}
