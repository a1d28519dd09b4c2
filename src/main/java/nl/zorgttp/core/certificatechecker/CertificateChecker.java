package nl.zorgttp.core.certificatechecker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import nl.zorgttp.core.certificaterepository.CertificateRepository;

/**
 * Checks a certificate: its validity dates, its signature by the configured issuer certificate and,
 * when a CRL is configured, that the CRL does not revoke it. No OCSP responder
 * is asked.
 */
public class CertificateChecker {
	private X509Certificate issuerCertificate;
	private X509CRL crl;

	public enum Status {
		VALID("geldig"), INVALID("ongeldig"), NOTYETVALID("nog niet geldig"), EXPIRED("verlopen"),
		REVOKED_OCSP("ingetrokken (OCSP)"), REVOKED_CRL("ingetrokken (CRL)");

		private final String description;

		Status(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	public Status validate(X509Certificate certificate) {
		if (certificate == null) {
			// A null certificate gives INVALID instead of an exception.
			return Status.INVALID;
		}
		try {
			// The dates are checked against the current time, and a date failure is returned
			// before the signature is looked at.
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			return Status.EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return Status.NOTYETVALID;
		}
		try {
			// Without an issuer certificate, the signature is not checked.
			if (issuerCertificate != null) {
				certificate.verify(issuerCertificate.getPublicKey());
			}
		} catch (GeneralSecurityException e) {
			return Status.INVALID;
		}
		// Without a CRL, revocation is not checked. This method never returns REVOKED_OCSP.
		return crl != null && crl.isRevoked(certificate) ? Status.REVOKED_CRL : Status.VALID;
	}

	/**
	 * @param path
	 *            the certificate file of the issuer that must have signed the checked certificates
	 */
	public void setIssuerCertificate(String path) throws IOException, GeneralSecurityException {
		this.issuerCertificate = CertificateRepository.readCertificate(path);
	}

	/**
	 * @param path
	 *            the CRL file of the issuer
	 */
	public void setCrl(String path) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(path)) {
			// Replaces any CRL read before.
			this.crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
	}
}
