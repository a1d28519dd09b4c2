/*
 * Runs the flat-file route on a semicolon-separated file with a header row, and checks the mapped
 * data.xml, the pseudonyms and the report.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class FlatFileRouteTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Test
	public void aFlatFileIsMappedByTheStyleSheetValidatedAndDelivered() throws Exception {
		File input = support.file("delivery.txt", "BSN;Geboortedatum;Naam;Voorletters;Postcode;Diagnose;Datum opname;Score>5\n"
				+ "111222333;01-01-1970;Jansen & Zn;J;1234AB;K86;12-05-2024;ja\n"
				+ "123456789;15-03-1982;de Vries;P;2345BC;T90 <acuut>;13-05-2024;nee\n\n");
		assertEquals(0, support.run("routes/flatfile.xml", input));

		File zip = support.received("flatfile", "delivery.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		// Markup characters in cells arrive escaped, and header names that are not XML names
		// become element names with underscores: Datum opname gives Datum_opname and Score>5 gives
		// Score_5.
		assertTrue(data, data.contains("<Diagnose>K86</Diagnose>") && data.contains("<Diagnose>T90 &lt;acuut"));
		assertTrue(data, data.contains("<Datum_opname>12-05-2024</Datum_opname>") && data.contains("<Score_5>ja</Score_5>"));
		assertFalse(data, data.contains("111222333") || data.contains("Jansen"));
		// The trailing blank line adds no record, so two rows give two pseudonym lines; 123456789
		// is still delivered but reported with error 2001.
		assertEquals(2, RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n").length);
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Error code=\"2001\"") && report.contains("<OffendingData>123456789</OffendingData>"));
	}
}
