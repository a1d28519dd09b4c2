/*
 * Runs the RVE route on a fixed-length text file whose lines start with a 32-character identifier:
 * either a BSN padded with spaces or a value beginning ZT2B. The sent data.xml keeps the derived
 * fields and neither identifier.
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

public class RveRouteTest {
	private static final String SECOND = "ZT2BABCDEFGHIJKLMNOPQRSTUVWXYZ01";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Test
	public void recordsGetTheirFixedLengthPayloadAndSecondPseudonymsAreKept() throws Exception {
		File input = support.file("rve.txt", "111222333                       19701234ABC12  \r\n"
				+ SECOND + "19821011AZJ45.0\r\n");
		assertEquals(0, support.run("routes/rve.xml", input));

		File zip = support.received("rve", "rve.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		// From 19701234ABC12 come year 1970 and postcode 1234. The diagnose is shown eight
		// characters wide, padded with underscores, and the line's carriage return stays as &#xd;.
		assertTrue(data, data.contains("<geboortejaar>1970</geboortejaar><postcode>1234</postcode><diagnose>C12_____</diagnose>&#xd;"));
		assertTrue(data, data.contains("<geboortejaar>1982</geboortejaar><postcode>1011</postcode><diagnose>J45.0___</diagnose>&#xd;"));
		assertFalse(data, data.contains("111222333") || data.contains(SECOND));
		String pseudonyms = RouteTestSupport.entry(zip, "pseudonyms.pvg");
		// The ZT2B value goes into pseudonyms.pvg unchanged, while the BSN line gets an OS1B
		// pseudonym.
		assertTrue(pseudonyms, pseudonyms.contains(";" + SECOND + ";") && pseudonyms.contains(";OS1B"));
		// the second pseudonym fails the eleven proof, but is not validated
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "rve_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"1\">"));
	}
}
