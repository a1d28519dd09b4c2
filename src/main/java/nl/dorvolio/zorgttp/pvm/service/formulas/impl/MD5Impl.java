package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The shared MD5 digester of the formulas. Generators of several threads use the one instance,
 * so digesting is synchronized.
 */
public class MD5Impl {

	/**
	 * One instance per JVM, created lazily under the class lock of getInstance.
	 */
	private static MD5Impl instance;

	private final MessageDigest digest;

	private MD5Impl(MessageDigest digest) {
		this.digest = digest;
	}

	public static synchronized MD5Impl getInstance() throws NoSuchAlgorithmException {
		if (instance == null) {
			instance = new MD5Impl(MessageDigest.getInstance("MD5"));
		}
		return instance;
	}

	/**
	 * A MessageDigest is not thread-safe; this lock serializes callers, and digest() resets the
	 * digester for the next call.
	 */
	public synchronized byte[] digest(byte[] input) {
		return digest.digest(input);
	}
}
