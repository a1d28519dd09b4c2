package nl.zorgttp.core.certificate;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A certificate as shown in reports: its subject's common name and its expiry date.
 */
public class CertificateInfo {
	protected X509Certificate certificate;

	public CertificateInfo(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getSubjectCN() {
		if (certificate == null) {
			return null;
		}
		try {
			// Takes the first RDN of type CN that getRdns gives, matched without regard to case.
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			// no common name to show
		}
		// Without a CN, or with a name that can't be parsed, the full subject name is shown.
		return certificate.getSubjectX500Principal().getName();
	}

	/**
	 * @return the last day the certificate is valid, as dd-MM-yyyy.
	 */
	public String getNotValidAfter() {
		// Formatted in the JVM's default time zone, so near midnight the day can differ from the
		// certificate's own time.
		return certificate == null ? null : new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
	}
}
