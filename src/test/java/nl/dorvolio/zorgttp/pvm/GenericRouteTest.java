package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class GenericRouteTest {
	private static final String ROUTE = "routes/generic.xml";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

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
	}

	@Test
	public void aBadBsnAndBirthdateAreReportedAndTheRestIsDelivered() throws Exception {
		File input = delivery(record(1, "111222333", "19700101", "Jansen"), record(2, "123456789", "2099AB01", "de Vries"));
		assertEquals(0, support.run(ROUTE, input));

		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"2\">"));
		assertTrue(report, report.contains("<OffendingData>123456789</OffendingData>"));
		assertTrue(report, report.contains("<OffendingData>2099AB01</OffendingData>"));
		String header = RouteTestSupport.entry(support.received("generic", "delivery.zip"), "delivery_report_header.xml");
		assertTrue(header, header.contains("<Validation result=\"2\">") && !header.contains("123456789"));
	}

	@Test
	public void pseudonymsOfDrmInputArePassedThroughByTheDomainConversion() throws Exception {
		String vws = "ZORGTTP-P-B-AQABabcdefghijklmnopqrstuvwxyz0123456789AB==";
		File input = support.file("drm.xml", "<ZorgTTP><DRM><Record sourceRef=\"1\" type=\"03\"><Pseudonyms>"
				+ "<Pseudonym type=\"BSN\">AB2B0123456789ABCDEF0123456789AB</Pseudonym><Pseudonym type=\"VWS\" label=\"BSN\">" + vws
				+ "</Pseudonym></Pseudonyms><Data><Diagnose>D1</Diagnose></Data></Record>"
				+ "<Record sourceRef=\"2\" type=\"03\"><Pseudonyms><Pseudonym type=\"BSN\">not a pseudonym</Pseudonym></Pseudonyms>"
				+ "<Data><Diagnose>D2</Diagnose></Data></Record></DRM></ZorgTTP>");
		assertEquals(0, support.run(ROUTE, input));

		String pseudonyms = RouteTestSupport.entry(support.received("generic", "drm.zip"), "pseudonyms.pvg");
		assertTrue(pseudonyms, pseudonyms.contains(";[BSN]AB2B0123456789ABCDEF0123456789AB;[VWS_BSN]" + vws + ";"));
		assertTrue(pseudonyms, pseudonyms.contains(";[BSN]OS2B                            ;[VWS_BSN]ZORGTTP-P-B-1---"));
		assertFalse(pseudonyms, pseudonyms.contains("not a pseudonym"));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "drm_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"1\">"));
	}

	@Test
	public void aFileTheSchemaRejectsIsNeitherPackedNorSent() throws Exception {
		File input = support.file("delivery.xml", "<ZorgTTP><PVM><Record sourceRef=\"1\"><Unknown>x</Unknown></Record></PVM></ZorgTTP>");
		assertEquals(20, support.run(ROUTE, input));
		assertFalse(new File(input.getParentFile(), "delivery.zip").exists());
		assertNull(support.received("generic", "delivery.zip"));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"3\">"));
	}

	@Test
	public void withSendingSwitchedOffThePackageStaysLocal() throws Exception {
		File input = delivery(record(1, "111222333", "19700101", "Jansen"));
		assertEquals(0, support.run(ROUTE, input, "pvg.trytosend=false"));
		assertTrue(new File(input.getParentFile(), "delivery.zip").isFile());
		assertNull(support.received("generic", "delivery.zip"));
	}

	@Test
	public void withTheServerDownSendingFails() throws Exception {
		File input = delivery(record(1, "111222333", "19700101", "Jansen"));
		support.stopStandIn();
		assertEquals(30, support.run(ROUTE, input));
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Sending result=\"2\"/>"));
	}
}
