package nl.welmeno.zorgttp.pvm.service.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.RouteTestSupport;

import org.junit.Rule;
import org.junit.Test;

public class MultiFileRouteTest {

	@Rule
	public RouteTestSupport support = new RouteTestSupport();

	private File delivery(String name, String bsn) throws Exception {
		return support.file(name, "<ZorgTTP><PVM><Record sourceRef=\"1\" type=\"01\"><BSN>" + bsn + "</BSN>"
				+ "<Data><Diagnose>" + name + "</Diagnose></Data></Record></PVM></ZorgTTP>");
	}

	@Test
	public void theTriggerFileRunsEveryXmlFileOfItsFolder() throws Exception {
		delivery("a.xml", "111222333");
		delivery("b.xml", "123456782");
		support.file("a_report.xml", "<PvmReport/>");
		File trigger = support.file("pvm-all-dir.txt", "");
		assertEquals(0, support.run("routes/multi.xml", trigger));
		assertNotNull(support.received("multi", "a.zip"));
		assertNotNull(support.received("multi", "b.zip"));
		assertNull(support.received("multi", "a_report.zip"));
	}

	@Test
	public void aListWithAMissingFileStopsThereWithTen() throws Exception {
		delivery("a.xml", "111222333");
		delivery("b.xml", "123456782");
		File list = support.file("list.txt", "a.xml\nmissing.xml\nb.xml\n");
		assertEquals(10, support.run("routes/multi.xml", list));
		assertNotNull(support.received("multi", "a.zip"));
		assertNull(support.received("multi", "b.zip"));
	}

	@Test
	public void aChimioOkFileRunsPatientFilesFirstEveryFileAndItselfLastWithTheHighestCode() throws Exception {
		delivery("x_patient_1.xml", "111222333");
		delivery("bad.xml", "123456789");
		File ok = support.file("batch_ok.csv", "filename;size\nbad.xml;1\nmissing.xml;1\nx_patient_1.xml;1\n");
		assertEquals(20, support.run("routes/multi-chimio.xml", ok));
		assertNotNull(support.received("multi", "x_patient_1.zip"));
		assertNull(support.received("multi", "bad.zip"));
		String control = RouteTestSupport.entry(support.received("multi", "batch_ok.zip"), "data.xml");
		assertTrue(control, control.contains("<controlFile name=\"batch_ok.csv\">")
				&& control.contains("<line><value>missing.xml</value><value>1</value></line>"));
	}

	@Test
	public void aFileWithoutExitCodeKeepsTheHighestCodeOfTheFilesBefore() {
		PvmMultiFileProcessor processor = new PvmMultiFileProcessor();
		assertEquals(Integer.valueOf(20), processor.max(processor.max(20, null), 0));
	}

	@Test
	public void aZenzyControlFileStopsAtTheFirstFailure() throws Exception {
		delivery("a.xml", "111222333");
		delivery("b_patient_2.xml", "123456789");
		File control = support.file("control.csv", "a.xml\nb_patient_2.xml\n");
		assertEquals(20, support.run("routes/multi-zenzy.xml", control));
		assertNull(support.received("multi", "a.zip"));
		assertFalse(new File(control.getParentFile(), "a_report.xml").exists());
		assertNull(support.received("multi", "control.zip"));
	}
}
