package nl.zorgttp.core.certificatechecker;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zorgttp.core.certificatechecker.CertificateChecker.Status;
import nl.zorgttp.core.certificaterepository.CertificateRepository;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateCheckerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static CertificateChecker checker;

	/**
	 * Makes a self-signed certificate file (DER) with keytool, valid for <code>days</code> from <code>startdate</code>
	 * (keytool's form, e.g. "-2y").
	 */
	public static File selfSigned(File dir, String name, String startdate, int days) throws Exception {
		File store = new File(dir, name + ".p12");
		keytool("-genkeypair", "-keyalg", "EC", "-dname", "CN=" + name, "-startdate", startdate, "-validity", String.valueOf(days),
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", name);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		File der = new File(dir, name + ".der");
		Files.write(der.toPath(), keyStore.getCertificate(name).getEncoded());
		return der;
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		command.add(0, System.getProperty("java.home") + "/bin/keytool");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals("keytool " + args[0], 0, process.waitFor());
	}

	@BeforeClass
	public static void shippedIssuerAndCrl() throws Exception {
		checker = new CertificateChecker();
		checker.setIssuerCertificate("routes/generic/issuer.pem");
		checker.setCrl("routes/generic/issuer.crl");
	}

	private static Status check(String path) throws Exception {
		return checker.validate(CertificateRepository.readCertificate(path));
	}

	@Test
	public void aCertificateOnTheCrlIsRevoked() throws Exception {
		assertEquals(Status.REVOKED_CRL, check("routes/generic/revoked.pem"));
	}

	@Test
	public void aCertificateThatIsNotYetValidIsRefused() throws Exception {
		assertEquals(Status.NOTYETVALID, check(selfSigned(folder.getRoot(), "future", "+1y", 365).getPath()));
	}

	@Test
	public void aCertificateOfAnotherIssuerIsInvalid() throws Exception {
		assertEquals(Status.INVALID, check(selfSigned(folder.getRoot(), "other", "-1d", 365).getPath()));
	}
}
