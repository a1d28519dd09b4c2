package nl.zorgttp.core.domain;

/**
 * A generated pseudonym.
 */
public interface Pseudonym {

	/**
	 * @return true for the empty pseudonym of a missing or invalid value.
	 */
	boolean isEmpty();

	/**
	 * @return the prefix: the two letters of a classic pseudonym, <code>customer-pdType-pdKind-</code>
	 *         of a VWS pseudonym.
	 */
	Object getPrefix();
}
