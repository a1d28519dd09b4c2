package nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the working files encrypted at rest. The AES key is made once per run of the program and lives only in
 * memory, so what a run leaves behind can not be read afterwards. Every file starts with its own random
 * initialisation vector (16 bytes), followed by the data in AES/CTR.
 */
public final class SessionCipherStreams {
	private static final Logger logger = Logger.getLogger(SessionCipherStreams.class);

	/** The extension of an encrypted working file. */
	public static final String ENCRYPTED_EXTENSION = ".enc";

	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final int IV_LENGTH = 16;
	/**
	 * Made when the class loads. Every run of the program gets a new key, so files encrypted by
	 * earlier runs can't be decrypted.
	 */
	private static final SecretKey SESSION_KEY = createSessionKey();

	private SessionCipherStreams() {
	}

	private static SecretKey createSessionKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, SecureRandomSingleton.getInstance());
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is supposed to be around", e);
		}
	}

	/**
	 * @return the name on disk of the encrypted working file <code>plainName</code>.
	 */
	public static String addEncryptedExtension(String plainName) {
		return plainName + ENCRYPTED_EXTENSION;
	}

	/**
	 * @return a stream that encrypts what is written to it into <code>out</code>.
	 */
	public static OutputStream cipherEncryptOutputStream(String plainName, OutputStream out) throws IOException {
		// Every file needs a fresh IV. In CTR mode, two files under the same key and IV would
		// share a keystream.
		byte[] iv = new byte[IV_LENGTH];
		SecureRandomSingleton.getInstance().nextBytes(iv);
		// The IV is written in the clear ahead of the cipher data; cipherDecryptInputStream reads
		// it back from there.
		out.write(iv);
		logger.debug("Encrypting " + plainName);
		// Closing the returned stream also closes out.
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
	}

	/**
	 * @return a stream that gives the plain data of <code>in</code>, which was written through
	 *         {@link #cipherEncryptOutputStream(String, OutputStream)} during this run.
	 */
	public static InputStream cipherDecryptInputStream(String plainName, InputStream in) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		// readFully throws EOFException when fewer than 16 bytes are there, so an empty or short
		// file fails here.
		IOUtils.readFully(in, iv);
		logger.debug("Decrypting " + plainName);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
	}

	private static Cipher cipher(int mode, byte[] iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, SESSION_KEY, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not set up " + TRANSFORMATION, e);
		}
	}
}
