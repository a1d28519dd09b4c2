package nl.dorvolio.zorgttp.pvm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.ZorgTTPStandIn;

/**
 * Runs route configurations through {@link PVMRunner} as a user does, with the ZorgTTP stand-in started on a
 * free port of this machine and a pvg.properties pointing at it. Use it as a JUnit rule.
 */
public class RouteTestSupport extends ExternalResource {
	/**
	 * Created and deleted in before() and after() rather than as a rule of its own.
	 */
	public final TemporaryFolder folder = new TemporaryFolder();
	public File standInData;
	public int port;
	private HttpServer standIn;
	private String tmpDir;

	@Override
	protected void before() throws Throwable {
		folder.create();
		standInData = folder.newFolder("standin");
		// a run removes every working directory under ${java.io.tmpdir}/pvm but its own: keep this test's runs apart
		tmpDir = System.setProperty("java.io.tmpdir", folder.newFolder("tmp").getPath());
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		standIn = ZorgTTPStandIn.start(port, standInData);
	}

	@Override
	protected void after() {
		stopStandIn();
		System.setProperty("java.io.tmpdir", tmpDir);
		folder.delete();
	}

	public void stopStandIn() {
		if (standIn != null) {
			standIn.stop(0);
			standIn = null;
		}
	}

	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	/** Writes a file into the test's folder. */
	public File file(String name, String content) throws IOException {
		File file = new File(folder.getRoot(), name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	/** Runs a route on an input with pvg.properties pointing at the stand-in, plus the extra lines given. */
	public int run(String route, File input, String... extraProperties) throws IOException {
		// pvg.properties is rewritten on each run, so extra lines of an earlier run do not carry
		// over.
		StringBuilder properties = new StringBuilder("pvg.url=" + url("/pvg/upload") + "\n");
		for (String line : extraProperties) {
			properties.append(line).append('\n');
		}
		File pvgProperties = file("pvg.properties", properties.toString());
		return PVMRunner.run(new String[] { route, input.getPath(), pvgProperties.getPath() });
	}

	/** @return the package the stand-in received for that route, or null. */
	public File received(String route, String zipName) {
		File zip = new File(new File(new File(standInData, "pvg"), route), zipName);
		return zip.isFile() ? zip : null;
	}

	public static String entry(File zip, String name) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// An absent entry gives null instead of an exception.
			if (zipFile.getEntry(name) == null) {
				return null;
			}
			try (InputStream in = zipFile.getInputStream(zipFile.getEntry(name))) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
	}
}
