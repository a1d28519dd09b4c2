package nl.dorvolio.zorgttp.pvm.service.outgoingfilepacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SessionCipherStreams;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutgoingFilePackerTest {
	private static final String DATA = "<DRM><Record id=\"1\"/></DRM>";
	private static final String PSEUDONYMS = "PP1A0123456789012345678901234567\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OutgoingFilePacker packer;
	private File workingDir;
	private File input;

	@Before
	public void setUp() throws Exception {
		WorkingDirService workingDirService = new WorkingDirService();
		workingDirService.setBaseDir(tmp.newFolder("base"));
		workingDir = workingDirService.getWorkingDir();
		input = tmp.newFile("delivery.xml");
		WizardState wizardState = new WizardState();
		wizardState.setSelectedFile(input);
		packer = new OutgoingFilePacker();
		packer.setWorkingDirService(workingDirService);
		packer.setWizardState(wizardState);

		writeEncrypted("temp.txt", DATA);
		writeEncrypted("pseudonyms.pvg", PSEUDONYMS);
	}

	private void writeEncrypted(String plainName, String content) throws Exception {
		File file = new File(workingDir, SessionCipherStreams.addEncryptedExtension(plainName));
		try (OutputStream out = SessionCipherStreams.cipherEncryptOutputStream(plainName, new FileOutputStream(file))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> entries(String zipPath) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				result.put(entry.getName(), IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	@Test
	public void packsTheDecryptedWorkingFilesAndTheReportHeader() throws Exception {
		String onDisk = FileUtils.readFileToString(new File(workingDir, "temp.txt.enc"), StandardCharsets.ISO_8859_1);
		assertFalse(onDisk.contains("Record"));

		File header = tmp.newFile("delivery_report_header.xml");
		FileUtils.writeStringToFile(header, "<PvmReport/>", StandardCharsets.UTF_8);

		String zip = packer.pack(header, "delivery.zip");

		assertEquals(new File(input.getParentFile(), "delivery.zip").getAbsolutePath(), zip);
		Map<String, String> entries = entries(zip);
		assertEquals(3, entries.size());
		assertEquals(DATA, entries.get(OutgoingFilePacker.DATA_ENTRY));
		assertEquals(PSEUDONYMS, entries.get("pseudonyms.pvg"));
		assertEquals("<PvmReport/>", entries.get("delivery_report_header.xml"));
	}

	@Test
	public void noReportEntryWithoutReport() throws Exception {
		List<String> names = new ArrayList<String>(entries(packer.pack(null, "delivery.zip")).keySet());
		names.sort(null);
		assertEquals("[data.xml, pseudonyms.pvg]", names.toString());
	}
}
