package nl.zorgttp.core.util.securityutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificate helpers.
 */
public final class CertificateUtil {

	private CertificateUtil() {
	}

	/**
	 * @return the SHA-1 fingerprint of the certificate as keytool shows it: upper-case hex bytes separated by ':'.
	 */
	public static String fingerprintSHA1(X509Certificate certificate)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		StringBuilder hex = new StringBuilder();
		// The digest is over the DER encoding, so a file read as PEM or DER gives the same
		// fingerprint. 20 bytes give 59 characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
			if (hex.length() > 0) {
				hex.append(':');
			}
			// %02X keeps leading zeros and shows a negative byte unsigned, e.g. -1 as "FF".
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
