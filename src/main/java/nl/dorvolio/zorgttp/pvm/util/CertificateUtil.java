package nl.dorvolio.zorgttp.pvm.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Reads the user's certificate from a key store file.
 */
public class CertificateUtil {

	public KeyStore getKeyStore(String type, String path, String password) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			// A null password is passed on as null, not as an empty char array.
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * @return the certificate of the key store's only entry
	 * @throws KeyStoreException when the key store holds no entry or more than one
	 */
	public Certificate getSingleCertificate(KeyStore keyStore) throws KeyStoreException {
		// Every alias counts, whatever its kind, so a trusted certificate next to the key entry
		// also makes this fail.
		List<String> aliases = Collections.list(keyStore.aliases());
		if (aliases.size() != 1) {
			throw new KeyStoreException("Expected one entry in the key store, found " + aliases.size());
		}
		// Can give null when the entry holds no certificate.
		return keyStore.getCertificate(aliases.get(0));
	}
}
