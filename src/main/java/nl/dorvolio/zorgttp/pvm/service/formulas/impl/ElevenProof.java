package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

/**
 * The eleven-test ("elfproef") of a number.
 */
public interface ElevenProof {

	/**
	 * ElevenProofImpl returns false for null or malformed input; it never throws.
	 */
	boolean isValid(String value);

}
