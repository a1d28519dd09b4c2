/*
 * Runs the DDD route on fixed-position lines that start with 01 or 02 and checks the per-field
 * masking in data.xml, and that identifying values and the record key are gone.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;

public class DddRouteTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Test
	public void fixedPositionLinesAreReadByTheirKeyAndTheirFieldsMasked() throws Exception {
		File input = support.file("ddd.txt",
				"01111222333Jansen              19700101M1011ABGEEN      \r\n"
				+ "01123456782de Vries            18900315V9999ZZbelt vaak \r\n"
				+ "\r\n" // blank lines are skipped
				+ "02111222333202305170313Q87.1\r\n"
				+ "0212345678220220101999 J45.0\r\n\r\n");
		assertEquals(0, support.run("routes/ddd.xml", input));

		File zip = support.received("ddd", "ddd.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		// A birth date in 1890 comes out as the year 97 years before the current one, while
		// 19700101 keeps only 1970.
		String oldest = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 97);
		// Masking differs per field: 1011AB keeps its digits but 9999ZZ is fully hashed,
		// specialisme 999 and diagnose Q87.1 become hashes, and the free text belt vaak becomes
		// blanks.
		for (String masked : new String[] { "<name></name>", "<dateOfBirth>1970</dateOfBirth>", "<dateOfBirth>" + oldest + "</dateOfBirth>",
				"<postalCode>1011##</postalCode>", "<postalCode>######</postalCode>", "<toelichting>GEEN      </toelichting>",
				"<toelichting>          </toelichting>", "<opnamedatum>202305##</opnamedatum>", "<specialisme>0313</specialisme>",
				"<specialisme>####</specialisme>", "<diagnose>#####</diagnose>", "<diagnose>J45.0</diagnose>" }) {
			assertTrue(masked + " in " + data, data.contains(masked));
		}
		for (String identifying : new String[] { "111222333", "Jansen", "19700101", "9999", "belt", "recordtype" }) {
			assertFalse(identifying, data.contains(identifying));
		}
		// Four keyed lines give four pseudonym lines, and the blank lines add none.
		assertEquals(4, RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n").length);
	}
}
