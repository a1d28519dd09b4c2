package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

/**
 * The default ("UniversalNameChars") normaliser of ISO-8859-1 name characters, in place:
 * <ul>
 * <li>every letter becomes its plain upper-case letter: a-z to A-Z, accented letters to the letter
 * without accent (ä, Á, å to A; ç to C; ñ to N ...), Æ/æ to A, Ø/ø to O, ß to S, Ð/ð to D, Þ/þ to T;</li>
 * <li>digits, space and the name punctuation <code>- ' . ,</code> stay as they are;</li>
 * <li>every other byte (control characters, symbols, the '?' of an unmappable character) becomes a space.</li>
 * </ul>
 */
public class DefaultCharacterNormalizerImpl implements CharacterNormalizer {

	/** Plain letters of the latin1 letters 0xC0-0xFF (upper and lower case alike), 0 for × and ÷. */
	private static final String LATIN1_LETTERS = "AAAAAAACEEEEIIIIDNOOOOO\0OUUUUYTSAAAAAAACEEEEIIIIDNOOOOO\0OUUUUYTY";

	@Override
	public void normalize(byte[] chars) {
		for (int i = 0; i < chars.length; i++) {
			// The mask is needed because Java bytes are signed: a latin1 byte of 0xE4 arrives as
			// -28 and becomes 228.
			int c = chars[i] & 0xFF;
			if (c >= 'A' && c <= 'Z') {
				continue;
			} else if (c >= 'a' && c <= 'z') {
				chars[i] = (byte) (c - 'a' + 'A');
			} else if (c >= 0xC0 && LATIN1_LETTERS.charAt(c - 0xC0) != 0) {
				chars[i] = (byte) LATIN1_LETTERS.charAt(c - 0xC0);
			} else {
				// Control bytes, 0x80-0xBF and the two 0 entries of the table end up here, passed
				// as the raw signed byte.
				chars[i] = nonLetter(chars[i]);
			}
		}
	}

	/**
	 * @return the replacement of a byte that is no letter
	 */
	protected byte nonLetter(byte c) {
		// indexOf gets the byte widened to int, so a negative byte never matches and becomes a
		// space.
		return (c >= '0' && c <= '9') || " -'.,".indexOf(c) >= 0 ? c : (byte) ' ';
	}
}
