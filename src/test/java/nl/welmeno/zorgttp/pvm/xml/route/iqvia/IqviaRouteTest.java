package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import nl.dorvolio.zorgttp.pvm.RouteTestSupport;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class IqviaRouteTest {
	private static final String ROUTE = "routes/iqvia.xml";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	private File delivery(String... records) throws Exception {
		return support.file("delivery.xml", "<ZorgTTP><PVM><Header><Zender>test</Zender></Header>" + String.join("", records)
				+ "</PVM></ZorgTTP>");
	}

	private static String record(int line, String id, String data) {
		return "<Record sourceRef=\"" + line + "\" type=\"01\">" + id + "<Data>" + data + "</Data></Record>";
	}

	@Test
	public void aLeakedPatientNumberIsBlankedAndCounted() throws Exception {
		File input = delivery(record(1, "<sourceValue label=\"mrn\">PAT4711</sourceValue>",
				"<Opmerking>Dossier PAT4711</Opmerking><Verwijzing code=\"xPAT4711\"/>"),
				// a Chimio record: its IPP comes from routes/iqvia/patients.csv
				record(2, "<sourceValue label=\"hash_0\">P002</sourceValue>", "<Opmerking>IPP0067890</Opmerking>"));
		assertEquals(0, support.run(ROUTE, input));

		String data = RouteTestSupport.entry(support.received("iqvia", "delivery.zip"), "data.xml");
		assertFalse(data, data.contains("PAT4711") || data.contains("IPP0067890"));
		assertTrue(data, data.contains("Dossier #######") && data.contains("code=\"x#######\"") && data.contains("##########"));
		String report = RouteTestSupport.entry(support.received("iqvia", "delivery.zip"), "delivery_report_header.xml");
		assertTrue(report, report.contains("<Error code=\"2102\" fatal=\"false\" count=\"2\">"));
	}

	@Test
	public void bandedAndMaskedValuesReplaceTheOriginals() throws Exception {
		File input = delivery(record(1, "<sourceValue label=\"mrn\">PAT4711</sourceValue>",
				"<Leeftijd><bandedValue value=\"47\"/></Leeftijd><BMI><bandedValue value=\"23.4\"/></BMI>"
						+ "<BSA><bandedValue value=\"1.82\"/></BSA><Opname><maskedDateTime date=\"2021-03-05 14:30\" seed=\"s1\"/></Opname>"
						+ "<Behandeling><maskedDateTime date=\"2021-03-07 09:15\"/></Behandeling><Behandeling><maskedDateTime/></Behandeling>"
						+ "<Diagnose><maskedDateTime date=\"2021-02-30\"/></Diagnose>"));
		assertEquals(0, support.run(ROUTE, input));

		String data = RouteTestSupport.entry(support.received("iqvia", "delivery.zip"), "data.xml");
		assertTrue(data, data.contains("<bandedValue band=\"45-50\"/>") && data.contains("<bandedValue band=\"18.5-25.0\"/>")
				&& data.contains("<bandedValue band=\"1.75-2.0\"/>"));
		String shifted = new MaskDateTime.DateOffset().mask("2021-03-05 14:30", MaskDateTime.UNSPECIFIED_PATTERN_DEFAULT, null, "s1").getDate();
		assertTrue(data, data.contains("<Opname><maskedDateTime date=\"" + shifted + "\""));
		assertTrue(data, data.contains("<Behandeling><maskedDateTime date=\"2021-03-07\""));
		assertTrue(data, data.contains("<Diagnose><maskedDateTime date=\"\""));
		assertFalse(data, data.contains("value=") || data.contains("seed=") || data.contains("2021-03-05"));
	}

	@Test
	public void aFailedDeliverySendsTheFailureReportWithoutOffendingData() throws Exception {
		File input = delivery(record(1, "<sourceValue label=\"mrn\">P-1</sourceValue>", "<Opmerking>x</Opmerking>"));
		assertEquals(20, support.run(ROUTE, input));

		File zip = support.received("iqvia", "delivery_failure.zip");
		assertNotNull(zip);
		String data = RouteTestSupport.entry(zip, "data.xml");
		assertTrue(data, data.contains("<Header inputType=\"client_side_failure\""));
		assertTrue(data, data.contains("<report encoding=\"text/xml\"") && data.contains("<Validation result=\"3\">"));
		assertTrue(data, data.contains("code=\"2101\" fatal=\"true\" field=\"mrn\""));
		assertFalse(data, data.contains("OffendingData") || data.contains("P-1") || data.contains("<Record"));
		// the user keeps the failed run's report
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("<Validation result=\"3\">") && report.contains("<OffendingData>P-1</OffendingData>"));

		// a technical error leaves no report, the failure report is sent all the same
		assertEquals(100, support.run(ROUTE, support.file("broken.xml", "<ZorgTTP><PVM>")));
		data = RouteTestSupport.entry(support.received("iqvia", "broken_failure.zip"), "data.xml");
		assertTrue(data, data.contains("<Header inputType=\"client_side_failure\"") && !data.contains("<report"));
	}
}
