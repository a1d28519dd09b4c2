package nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt;

import java.security.SecureRandom;

/**
 * The one strong random generator of the PVM: for the session key, the initialisation vectors and the shuffling of
 * records.
 */
public final class SecureRandomSingleton {
	/**
	 * One instance is shared by all callers, and SecureRandom can be used from several threads.
	 */
	private static final SecureRandom INSTANCE = new SecureRandom();

	private SecureRandomSingleton() {
	}

	public static SecureRandom getInstance() {
		return INSTANCE;
	}
}
