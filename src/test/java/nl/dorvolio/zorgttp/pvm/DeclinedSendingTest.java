/*
 * Drives a whole run through PVMRunner with a Spring context loaded from the generic route and a
 * DisplayController that declines to send. It checks that the run returns the controller's abort
 * code and that the package and report are still made beside the input. It also checks that
 * nothing is received and that the working directory holds no readable record data.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * A run of the processor through the real run services, where the user declines to send.
 */
public class DeclinedSendingTest {
	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	@Test
	public void aDeclinedRunIsReportedAndPackedButNotSentAndLeavesNoPlainWorkingFile() throws Exception {
		File input = support.file("delivery.xml", "<ZorgTTP><PVM>"
				+ "<Record sourceRef=\"1\"><BSN>111222333</BSN><Name>Jansen</Name><Data><D>Alpha</D></Data></Record>"
				+ "<Record sourceRef=\"2\"><BSN>123456789</BSN><Name>Pieters</Name><Data><D>Beta</D></Data></Record>"
				+ "<Record sourceRef=\"3\"><BSN>123456782</BSN><Name>Bakker</Name><Data><D>Gamma</D></Data></Record>"
				+ "</PVM></ZorgTTP>");
		File pvgProperties = support.file("pvg.properties", "pvg.url=" + support.url("/pvg/upload"));
		// Declining means confirmSend returns false, getExitCodeOnAbort supplies the 40 the run
		// must return, and any technical error fails the test at once.
		DisplayController declining = new DisplayController() {
			public boolean confirmSend(ProcessingResult result) {
				return false;
			}

			public int getExitCodeOnAbort() {
				return 40;
			}

			public void showTechError(String message, String cause) {
				fail(message);
			}
		};
		try (AbstractApplicationContext context = new PVMRunnerContextConfigurer(pvgProperties).load("routes/generic.xml")) {
			assertEquals(40, PVMRunner.run(context, declining, input));
			assertEquals(6, context.getBean(WizardState.class).getSendingResult());
			// Each file left in the working dir is read as ISO-8859-1, which maps every byte to a
			// character, so any content can be searched; record text, a record tag or a classic
			// OS1B pseudonym there would mean a plain working file.
			for (File working : FileUtils.listFiles(context.getBean(WorkingDirService.class).getWorkingDir(), null, true)) {
				String content = FileUtils.readFileToString(working, StandardCharsets.ISO_8859_1);
				assertFalse(working.getName(), content.contains("Beta") || content.contains("<Record") || content.contains("OS1B"));
			}
		}
		// After the context is closed the zip stays beside the input, holding all three records
		// and three pseudonym lines.
		assertNull(support.received("generic", "delivery.zip"));
		File zip = new File(input.getParentFile(), "delivery.zip");
		assertTrue(RouteTestSupport.entry(zip, "data.xml").contains("<D>Beta</D>"));
		assertEquals(3, RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n").length);
		String report = FileUtils.readFileToString(new File(input.getParentFile(), "delivery_report.xml"), StandardCharsets.UTF_8);
		String header = RouteTestSupport.entry(zip, "delivery_report_header.xml");
		// 123456789 fails the BSN check, so it appears in full in the local report but never in
		// the header copy that goes into the zip.
		assertTrue(report, report.contains("<OffendingData>123456789</OffendingData>"));
		assertNotNull(header);
		assertFalse(header, header.contains("OffendingData"));
	}
}
