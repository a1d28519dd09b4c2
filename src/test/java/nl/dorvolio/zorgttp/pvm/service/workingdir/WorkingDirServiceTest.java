package nl.dorvolio.zorgttp.pvm.service.workingdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkingDirServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File base;
	private WorkingDirService service;

	@Before
	public void setUp() {
		base = new File(tmp.getRoot(), "pvm");
		service = new WorkingDirService();
		service.setBaseDir(base);
	}

	private File zip(String... namesAndContents) throws IOException {
		File zip = tmp.newFile("in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	public void oneWorkingDirPerRunUnpackedIntoItAndCleanedAway() throws Exception {
		File dir = service.getWorkingDir();
		assertTrue(dir.isDirectory());
		assertEquals(base, dir.getParentFile());
		assertEquals(dir, service.getWorkingDir());
		assertEquals(dir.getPath(), service.toString());

		WorkingDirService otherRun = new WorkingDirService();
		otherRun.setBaseDir(base);
		assertNotEquals(dir, otherRun.getWorkingDir());

		service.unpackZipFile(zip("patient.txt", "one", "sub/two.txt", "two"));
		assertEquals(new File(service.toString() + "/unpacked/patient.txt"), new File(service.getUnpackDir(), "patient.txt"));
		assertEquals("one", FileUtils.readFileToString(new File(service.getUnpackDir(), "patient.txt"), StandardCharsets.UTF_8));
		assertEquals("two", FileUtils.readFileToString(new File(dir, "unpacked/sub/two.txt"), StandardCharsets.UTF_8));

		service.clean();
		assertFalse(dir.exists());
		assertEquals(dir, service.getWorkingDir());
		assertTrue(dir.isDirectory());
	}

	@Test
	public void abandonedWorkingDirsAreRemovedButNotTheCurrentOne() throws Exception {
		WorkingDirService earlierRun = new WorkingDirService();
		earlierRun.setBaseDir(base);
		File abandoned = earlierRun.getWorkingDir();
		FileUtils.touch(new File(abandoned, "temp.txt.enc"));
		File unrelated = new File(base, "keep");
		assertTrue(unrelated.mkdirs());
		File current = service.getWorkingDir();

		service.cleanAbandonedWorkingDirs();

		assertFalse(abandoned.exists());
		assertTrue(current.isDirectory());
		assertTrue(unrelated.isDirectory());
	}
}
