package nl.zorgttp.core.certificaterepository;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import nl.zorgttp.core.certificate.CertificateInfo;

/**
 * The certificates of the destinations (by route name) and of the CMT, read from the certificate files
 * (PEM or DER) the route configuration names.
 */
public class CertificateRepository {
	private Map<String, String> destinationCertificates = new HashMap<String, String>();
	private String cmtCertificate;

	/**
	 * The path is looked up per call and the file is read anew each time, so nothing is cached. A
	 * route name missing from the map throws IllegalArgumentException instead of returning null.
	 */
	public CertificateInfo getDestinationCertificate(String destinationName) throws IOException, GeneralSecurityException {
		String path = destinationCertificates.get(destinationName);
		if (path == null) {
			throw new IllegalArgumentException("No certificate configured for route " + destinationName);
		}
		return new CertificateInfo(readCertificate(path));
	}

	/**
	 * Read anew on every call, like the destination certificates.
	 */
	public CertificateInfo getCMTCertificate() throws IOException, GeneralSecurityException {
		return new CertificateInfo(readCertificate(cmtCertificate));
	}

	/**
	 * generateCertificate takes a single certificate in PEM or DER. Only the first one in the file
	 * is returned.
	 */
	public static X509Certificate readCertificate(String path) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(path)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * @param destinationCertificates
	 *            per route name the path of its certificate file
	 */
	public void setDestinationCertificates(Map<String, String> destinationCertificates) {
		// The map given is kept, not copied.
		this.destinationCertificates = destinationCertificates;
	}

	public void setCmtCertificate(String cmtCertificate) {
		this.cmtCertificate = cmtCertificate;
	}
}
