package nl.dorvolio.zorgttp.pvm.reporting;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static Element child(Element parent, String name) {
		return (Element) parent.getElementsByTagName(name).item(0);
	}

	@Test
	public void writesReportAndHeaderBesideTheInputAndRewritesWithTheSendingResult() throws Exception {
		File input = tmp.newFile("delivery.csv");
		DefaultProcessingResult result = new DefaultProcessingResult(null);
		result.setAppName("PVM & co");
		result.setPvmVersion("1.0");
		result.setStartProcessingDate(new Date());
		result.addErrorDesc(new ValidationDescription(12, "bsn", "invalid", "<123&456>", "7", false, null));
		result.addErrorDesc(new ValidationDescription(12, "bsn", "invalid", "999", "9", false, null));
		result.addErrorDesc(new ValidationDescription(30, "date", "too old", "1800", "8", false, null));

		ReportWriter writer = new ReportWriter();
		ErrorSorter sorter = new ErrorSorter();
		sorter.setLimit(1);
		writer.setContributors(Arrays.<ReportContributor> asList(new RecordStatisticsForReporting(), sorter));
		writer.createReportFileNames(input);
		ResultingReport report = writer.generate(result, input);

		assertEquals(new File(tmp.getRoot(), "delivery_report.xml"), report.getReport());
		assertEquals(new File(tmp.getRoot(), "delivery_report_header.xml"), report.getReportHeader());

		Element processing = child(parse(report.getReport()).getDocumentElement(), "ProcessingResult");
		assertEquals("PVM & co", child(processing, "Application").getAttribute("name"));
		Element validation = child(processing, "Validation");
		assertEquals("2", validation.getAttribute("result"));
		// the statistics counted errorsSummary, so it was in the context before the contributors ran
		assertEquals("3", child(validation, "Statistics").getAttribute("errorCount"));
		// the sorter (limit 1 per code) read errors from the context
		Element details = child(validation, "Details");
		assertEquals(2, details.getElementsByTagName("Error").getLength());
		assertEquals("<123&456>", child(details, "OffendingData").getTextContent());
		assertEquals("0", child(processing, "Sending").getAttribute("result"));

		Element header = child(parse(report.getReportHeader()).getDocumentElement(), "ProcessingResult");
		Element headerDetails = child(child(header, "Validation"), "Details");
		assertEquals(2, headerDetails.getElementsByTagName("Error").getLength());
		assertEquals(0, headerDetails.getElementsByTagName("OffendingData").getLength());

		result.setSendingResult(1);
		writer.generateDetailedReport(result, input);
		assertEquals("1", child(parse(report.getReport()).getDocumentElement(), "Sending").getAttribute("result"));
		assertEquals("0", child(parse(report.getReportHeader()).getDocumentElement(), "Sending").getAttribute("result"));
	}
}
