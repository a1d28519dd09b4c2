package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

/**
 * Normalises ISO-8859-1 name characters in place.
 */
public interface CharacterNormalizer {

	/**
	 * Works in place: the caller reads the result from the same array, whose length does not
	 * change.
	 */
	void normalize(byte[] chars);

}
