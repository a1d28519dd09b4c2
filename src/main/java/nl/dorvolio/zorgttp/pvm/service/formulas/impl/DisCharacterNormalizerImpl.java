package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

/**
 * The DIS variant of the name character normaliser. Letters are folded as by the default
 * normaliser, but every byte that is no letter (digits and punctuation included) becomes a space:
 * a DIS name is taken as letters only, so a hyphen does not mark a double name there and
 * the name rules see its parts as words.
 */
public class DisCharacterNormalizerImpl extends DefaultCharacterNormalizerImpl {

	@Override
	protected byte nonLetter(byte c) {
		// Digits and the characters - ' . , also become spaces, unlike in the default normalizer.
		return (byte) ' ';
	}
}
