/*
 * Runs the generic XML route, mostly through support.run. It checks the received zip of data.xml
 * and pseudonyms.pvg, the report beside the input and the report's header copy inside the zip.
 * record and delivery build the input: every record from record has type 01, postal code 1234AB
 * and gender 1, plus a diagnose D followed by its line number. That number lets tests trace
 * records after shuffling.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.console.ConsolePVMController;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;

public class GenericRouteTest {
	private static final String ROUTE = "routes/generic.xml";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	/**
	 * The D-number diagnose is the only value unique to each record, so later checks use it to
	 * find a record's line.
	 */
	private static String record(int line, String bsn, String birthdate, String name) {
		return "<Record sourceRef=\"" + line + "\" type=\"01\"><BSN>" + bsn + "</BSN>"
				+ "<Birthdate pattern=\"yyyyMMdd\">" + birthdate + "</Birthdate><Name>" + name + "</Name>"
				+ "<Initials>J</Initials><Gender>1</Gender><Postalcode>1234AB</Postalcode>"
				+ "<Data><Diagnose>D" + line + "</Diagnose></Data></Record>";
	}

	private File delivery(String... records) throws Exception {
		return support.file("delivery.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ZorgTTP><PVM><Header><Zender>test</Zender></Header>"
				+ String.join("", records) + "</PVM></ZorgTTP>");
	}

	@Test
	public void aCleanDeliveryIsPseudonymisedReportedAndDelivered() throws Exception {
		File input = delivery(record(1, "111222333", "19700101", "Jansen"), record(2, "123456782", "19820315", "de Vries"),
				record(3, "010000008", "19991231", "Bakker"));
		assertEquals(0, support.run(ROUTE, input));

		File zip = support.received("generic", "delivery.zip");
		assertNotNull(zip);
		String data = RouteTestSupport.entry(zip, "data.xml");
		String pseudonyms = RouteTestSupport.entry(zip, "pseudonyms.pvg");
		assertTrue(data.contains("<Diagnose>D2</Diagnose>"));
		assertEquals(3, pseudonyms.trim().split("\n").length);
		for (String identifying : new String[] { "111222333", "Jansen", "19700101", "1234AB" }) {
			assertFalse(identifying, data.contains(identifying) || pseudonyms.contains(identifying));
		}
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"1\">"));
		assertTrue(report, report.contains("<Sending result=\"1\"/>"));
		// the statistics
		assertTrue(report, report.contains("<Statistics recordCount=\"3\" errorCount=\"0\">"));
		assertTrue(report, report.contains("<Field label=\"built-in:BSN\" valid=\"3\" percValid=\"100\" invalid=\"0\" percInvalid=\"0\" total=\"3\"/>"));
		// 1234AB falls in postcode area 12 and all three records have it, so that histogram has
		// one value with count 3; gender 1 gives the same shape.
		assertTrue(report, report.matches("(?s).*<FieldHistogram name=\"postcodegebied\">\\s*<Value count=\"3\">12</Value>\\s*</FieldHistogram>.*"));
		assertTrue(report, report.matches("(?s).*<FieldHistogram name=\"geslacht\">\\s*<Value count=\"3\">1</Value>\\s*</FieldHistogram>.*"));
		assertTrue(report, report.matches("(?s).*<Summary>\\s*</Summary>.*"));
	}

	@Test
	public void theRecordsAreShuffledTypeByTypeAndThePseudonymsFollowThem() throws Exception {
		List<String> bsns = new ArrayList<String>();
		// Builds 34 numbers that pass the BSN eleven check from 8-digit bases: the digits are
		// weighted 9 down to 2 and the sum mod 11 is appended, and a base with remainder 10 is
		// skipped. For example, 10000000 gives 9 and so 100000009, and 10000001 gives 9 + 2 = 11
		// and so 100000010. Index 0 is never used because lines count from 1.
		for (int n = 10000000; bsns.size() < 34; n++) {
			int sum = 0;
			for (int k = 0; k < 8; k++) {
				sum += (String.valueOf(n).charAt(k) - '0') * (9 - k);
			}
			if (sum % 11 < 10) {
				bsns.add(n + "" + sum % 11);
			}
		}
		List<String> records = new ArrayList<String>();
		for (int line = 1; line <= 30; line++) {
			records.add(record(line, bsns.get(line), "19700101", "Jansen"));
		}
		// Three type 02 records follow the thirty records of type 01.
		for (int line = 31; line <= 33; line++) {
			records.add("<Record sourceRef=\"" + line + "\" type=\"02\"><BSN>" + bsns.get(line) + "</BSN><Data><Diagnose>D" + line
					+ "</Diagnose></Data></Record>");
		}
		assertEquals(0, support.run(ROUTE, delivery(records.toArray(new String[0]))));

		File zip = support.received("generic", "delivery.zip");
		Matcher diagnose = Pattern.compile("<Diagnose>D(\\d+)</Diagnose>").matcher(RouteTestSupport.entry(zip, "data.xml"));
		String[] pseudonyms = RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n");
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; diagnose.find(); i++) {
			int line = Integer.parseInt(diagnose.group(1));
			order.add(line);
			assertEquals("record " + i, i >= 30, line > 30);
			// The expected BSN pseudonym is OS1B plus the first 28 upper-case hex digits of the
			// MD5 of the BSN followed by ten blanks, and the pseudonym line numbered i + 1 must
			// carry the one for the record at output position i.
			String os1b = "OS1B" + DigestUtils.md5Hex(bsns.get(line) + "          ").toUpperCase().substring(0, 28);
			assertTrue(pseudonyms[i], pseudonyms[i].startsWith((i + 1) + ";" + os1b + ";"));
		}
		assertEquals(33, order.size());
		// An order equal to its sorted copy would mean nothing was shuffled; a shuffle can give
		// that order by chance, but only with a very small probability.
		assertNotEquals(new ArrayList<Integer>(new TreeSet<Integer>(order)), order);
	}

	@Test
	public void theNextRunRemovesTheWorkingDirsOfEndedRunsButNotOfRunsStillGoing() throws Exception {
		// A run dir holding a .lock and a leftover temp file, with no live owner, is what an ended
		// run leaves behind.
		File ended = new File(System.getProperty("java.io.tmpdir"), "pvm/run-ended");
		FileUtils.touch(new File(ended, ".lock"));
		FileUtils.touch(new File(ended, "temp.txt.enc"));
		WorkingDirService running = new WorkingDirService(); // its lock lives as long as it does
		File going = running.getWorkingDir();

		assertEquals(0, support.run(ROUTE, delivery(record(1, "111222333", "19700101", "Jansen"))));
		assertFalse(ended.exists());
		assertTrue(going.isDirectory());
		// Keeps running reachable until after the checks, so the object cannot be collected, and
		// its lock released, while the route runs.
		Reference.reachabilityFence(running);
	}

	@Test
	public void aBadBsnAndBirthdateAreReportedAndTheRestIsDelivered() throws Exception {
		// 123456789 fails the eleven check: 9+16+21+24+25+24+21+16 = 156, and 156 mod 11 is 2, not
		// 9. 2099AB01 is no yyyyMMdd date. Both are reported, yet the run ends with 0 and the rest
		// is delivered.
		File input = delivery(record(1, "111222333", "19700101", "Jansen"), record(2, "123456789", "2099AB01", "de Vries"));
		assertEquals(0, support.run(ROUTE, input));

		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"2\">"));
		assertTrue(report, report.contains("<OffendingData>123456789</OffendingData>"));
		assertTrue(report, report.contains("<OffendingData>2099AB01</OffendingData>"));
		String header = RouteTestSupport.entry(support.received("generic", "delivery.zip"), "delivery_report_header.xml");
		// The header copy in the zip has the validation result but none of the offending data.
		assertTrue(header, header.contains("<Validation result=\"2\">") && !header.contains("123456789"));
	}

	@Test
	public void aSecondFileThroughTheSameRouteReportsOnlyItsOwnCountsAndHistograms() throws Exception {
		// two files through one route configuration, as a multi-file run does with its delegate
		File pvgProperties = support.file("pvg.properties", "pvg.url=" + support.url("/pvg/upload"));
		// Both runs share one context loaded from the route, and because both inputs are named
		// delivery.xml, the report read afterwards is the second run's.
		try (AbstractApplicationContext context = new PVMRunnerContextConfigurer(pvgProperties).load(ROUTE)) {
			assertEquals(0, PVMRunner.run(context, new ConsolePVMController(), delivery(record(1, "111222333", "19050101", "Jansen"))));
			assertEquals(0, PVMRunner.run(context, new ConsolePVMController(), delivery(record(1, "123456782", "19820315", "Bakker"))));
		}
		String report = FileUtils.readFileToString(new File(support.folder.getRoot(), "delivery_report.xml"), StandardCharsets.UTF_8);
		// A gender count of 1 and no CountedErrors show that the second report counts only its own
		// record.
		assertTrue(report, report.matches("(?s).*<FieldHistogram name=\"geslacht\">\\s*<Value count=\"1\">1</Value>\\s*</FieldHistogram>.*"));
		assertFalse(report, report.contains("<CountedErrors"));
	}

	@Test
	public void pseudonymsOfDrmInputArePassedThroughByTheDomainConversion() throws Exception {
		// The VWS pseudonym has the customer-pdType-pdKind- prefix form that PseudonymImpl
		// recognises.
		String vws = "ZORGTTP-P-B-AQABabcdefghijklmnopqrstuvwxyz0123456789AB==";
		File input = support.file("drm.xml", "<ZorgTTP><DRM><Record sourceRef=\"1\" type=\"03\"><Pseudonyms>"
				+ "<Pseudonym type=\"BSN\">AB2B0123456789ABCDEF0123456789AB</Pseudonym><Pseudonym type=\"VWS\" label=\"BSN\">" + vws
				+ "</Pseudonym></Pseudonyms><Data><Diagnose>D1</Diagnose></Data></Record>"
				+ "<Record sourceRef=\"2\" type=\"03\"><Pseudonyms><Pseudonym type=\"BSN\">not a pseudonym</Pseudonym></Pseudonyms>"
				+ "<Data><Diagnose>D2</Diagnose></Data></Record></DRM></ZorgTTP>");
		assertEquals(0, support.run(ROUTE, input));

		String pseudonyms = RouteTestSupport.entry(support.received("generic", "drm.zip"), "pseudonyms.pvg");
		// Valid pseudonyms pass through with labels in brackets: [BSN] for the classic one, and
		// [VWS_BSN] for type VWS with label BSN.
		assertTrue(pseudonyms, pseudonyms.contains(";[BSN]AB2B0123456789ABCDEF0123456789AB;[VWS_BSN]" + vws + ";"));
		// The record whose value is not a pseudonym gets empty ones instead: OS2B followed by
		// blanks, and the VWS prefix followed by 1 and dashes, the value PseudonymImpl.isEmpty
		// counts as empty.
		assertTrue(pseudonyms, pseudonyms.contains(";[BSN]OS2B                            ;[VWS_BSN]ZORGTTP-P-B-1---"));
		assertFalse(pseudonyms, pseudonyms.contains("not a pseudonym"));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "drm_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"1\">"));
	}

	@Test
	public void drmInputIsReadWithoutShufflingAndWithAnEmptyData() throws Exception {
		// shuffling off: the records come straight from the parser, whose getElementText takes the end tag too
		File route = support.file("unshuffled.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi="
				+ "\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans "
				+ "http://www.springframework.org/schema/beans/spring-beans.xsd\"><import resource=\"file:" + new File(ROUTE).getAbsolutePath()
				+ "\"/><bean class=\"org.springframework.beans.factory.config.PropertyOverrideConfigurer\"><property name=\"properties\">"
				+ "<value>pvmProcessor.eventBufferLimit=0</value></property></bean></beans>");
		String vws = "ZORGTTP-P-B-AQABabcdefghijklmnopqrstuvwxyz0123456789AB==";
		// The second record spans several lines and has an empty Data element, which is the layout
		// the unshuffled parser path must read.
		File input = support.file("drm.xml", "<ZorgTTP><DRM><Record><Pseudonyms><Pseudonym type=\"BSN\">AB2B0123456789ABCDEF0123456789AB"
				+ "</Pseudonym><Pseudonym type=\"VWS\" label=\"BSN\">" + vws + "</Pseudonym></Pseudonyms><Data><Diagnose>D1</Diagnose></Data>"
				+ "</Record>\n<Record>\n<Pseudonyms><Pseudonym type=\"BSN\">AB2B0123456789ABCDEF0123456789CD</Pseudonym></Pseudonyms>\n"
				+ "<Data/>\n</Record></DRM></ZorgTTP>");
		assertEquals(0, support.run(route.getPath(), input));

		File zip = support.received("generic", "drm.zip");
		String pseudonyms = RouteTestSupport.entry(zip, "pseudonyms.pvg");
		assertTrue(pseudonyms, pseudonyms.contains(";[BSN]AB2B0123456789ABCDEF0123456789AB;[VWS_BSN]" + vws + ";"));
		assertTrue(pseudonyms, pseudonyms.contains(";[BSN]AB2B0123456789ABCDEF0123456789CD;"));
		// Splitting on <Data counts the Data elements, so the empty one of the second record must
		// be present too.
		assertEquals(2, RouteTestSupport.entry(zip, "data.xml").split("<Data").length - 1);
	}

	@Test
	public void aFileTheSchemaRejectsIsNeitherPackedNorSent() throws Exception {
		// An Unknown element breaks the schema, giving Validation result 3, exit 20, no zip beside
		// the input and nothing received.
		File input = support.file("delivery.xml", "<ZorgTTP><PVM><Record sourceRef=\"1\"><Unknown>x</Unknown></Record></PVM></ZorgTTP>");
		assertEquals(20, support.run(ROUTE, input));
		assertFalse(new File(input.getParentFile(), "delivery.zip").exists());
		assertNull(support.received("generic", "delivery.zip"));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"3\">"));
	}

	@Test
	public void withTheServerDownSendingFails() throws Exception {
		File input = delivery(record(1, "111222333", "19700101", "Jansen"));
		// Unlike the DIS route, the generic route fails when the server is stopped, with exit 30
		// and Sending result 2.
		support.stopStandIn();
		assertEquals(30, support.run(ROUTE, input));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Sending result=\"2\"/>"));
	}
}
