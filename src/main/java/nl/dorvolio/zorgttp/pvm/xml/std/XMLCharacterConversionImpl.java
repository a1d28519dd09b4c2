package nl.dorvolio.zorgttp.pvm.xml.std;

import java.text.Normalizer;

/**
 * Tells whether a value from the XML input (a name or initials) can be converted to the
 * ISO-8859-1 (latin1) characters the name formulas work on: every character must be a printable
 * latin1 character, or a letter whose base letter (without its accents) is one.
 */
public class XMLCharacterConversionImpl {

	public boolean isValid(String value) {
		// Null is invalid. An empty string has no characters to fail, so it is valid.
		if (value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!isPrintableLatin1(c)
					&& !(Character.isLetter(c) && isPrintableLatin1(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0)))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isPrintableLatin1(char c) {
		// Leaves out the control characters 0x00-0x1F, 0x7F and 0x80-0x9F.
		return (c >= 0x20 && c < 0x7F) || (c >= 0xA0 && c <= 0xFF);
	}
}
