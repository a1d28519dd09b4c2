/*
 * Runs the zip routes on archives built in the test folder. zip.xml takes the one delivery inside,
 * while zip-all.xml merges several text files, each read with a layout chosen by its name.
 * Failures are checked in delivery_report.xml, and one test calls WorkingDirService cleanup
 * directly.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class ZipRoutesTest {
	private static final String DELIVERY = "<ZorgTTP><PVM><Record sourceRef=\"1\"><BSN>111222333</BSN>"
			+ "<Data><Diagnose>D1</Diagnose></Data></Record></PVM></ZorgTTP>";

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	/** @param entries names and contents, by turns */
	private File zip(String... entries) throws Exception {
		File zip = new File(support.folder.getRoot(), "delivery.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries come as name, content pairs; an odd count fails at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	private String report() throws Exception {
		return FileUtils.readFileToString(new File(support.folder.getRoot(), "delivery_report.xml"), StandardCharsets.UTF_8);
	}

	@Test
	public void theOneDeliveryInTheZipIsProcessedAndTheZipKept() throws Exception {
		// Only delivery.xml is a delivery here, and the package comes back named delivery_pvm.zip.
		File input = zip("delivery.xml", DELIVERY, "readme.txt", "x");
		assertEquals(0, support.run("routes/zip.xml", input));
		String data = RouteTestSupport.entry(support.received("zip", "delivery_pvm.zip"), "data.xml");
		assertTrue(data, data.contains("<Diagnose>D1</Diagnose>") && !data.contains("111222333"));
		// The input zip is kept, with its entry unchanged.
		assertEquals(DELIVERY, RouteTestSupport.entry(input, "delivery.xml"));
	}

	@Test
	public void aZipWithTwoDeliveriesIsAFatalError() throws Exception {
		// Two XML entries both match, giving fatal error 1010 and no package.
		assertEquals(20, support.run("routes/zip.xml", zip("a.xml", DELIVERY, "b.xml", DELIVERY)));
		assertTrue(report(), report().contains("code=\"1010\"") && report().contains("more than one match"));
		assertNull(support.received("zip", "delivery_pvm.zip"));
	}

	@Test
	public void aZipWithoutTheTargetFileIsAFatalError() throws Exception {
		assertEquals(20, support.run("routes/zip.xml", zip("readme.txt", "x")));
		assertTrue(report(), report().contains("code=\"1011\"") && report().contains("did not contain the expected target file"));
		// Each zip() call rewrites delivery.zip, so report() then reads the second run's report,
		// where zip-all names patient.txt.
		assertEquals(20, support.run("routes/zip-all.xml", zip("opname_2023.txt", "11122233320230517J45.0\r\n")));
		assertTrue(report(), report().contains("code=\"1011\"") && report().contains("patient.txt"));
	}

	@Test
	public void theCleanupOfAnotherRunLeavesAnUnpackedZipAlone() throws Exception {
		// Unpacks with one service and cleans with another, as two runs at once would; the first
		// run's unpacked file must survive.
		WorkingDirService run = new WorkingDirService();
		run.unpackZipFile(zip("delivery.xml", DELIVERY));
		new WorkingDirService().cleanAbandonedWorkingDirs();
		assertTrue(new File(run.getUnpackDir(), "delivery.xml").isFile());
	}

	@Test
	public void allFilesOfAZipAreMergedEachWithTheLayoutItsNameSelects() throws Exception {
		// Of the five entries, patient.txt and the two opname files are read and notes.txt and
		// other.xml are not; R&D appears escaped in the merged data.
		File input = zip("patient.txt", "111222333M\r\n123456782V\r\n", "opname_2023.txt", "11122233320230517J45.0\r\n",
				"opname_R&D.txt", "12345678220240101K35.8\r\n", "notes.txt", "not read\r\n", "other.xml", DELIVERY);
		assertEquals(0, support.run("routes/zip-all.xml", input));
		File zip = support.received("zip-all", "delivery_pvm.zip");
		String data = RouteTestSupport.entry(zip, "data.xml");
		for (String part : new String[] { "<Bestand>patient.txt</Bestand>", "<Bestand>opname_2023.txt</Bestand>",
				"<Bestand>opname_R&amp;D.txt</Bestand>", "<geslacht>V</geslacht>", "<opnamedatum>20230517</opnamedatum>", "<diagnose>K35.8</diagnose>" }) {
			assertTrue(part + " in " + data, data.contains(part));
		}
		assertTrue(data, !data.contains("notes.txt") && !data.contains("D1"));
		// Two patient rows plus one row for each opname file give four pseudonym lines.
		assertEquals(4, RouteTestSupport.entry(zip, "pseudonyms.pvg").trim().split("\n").length);
	}
}
