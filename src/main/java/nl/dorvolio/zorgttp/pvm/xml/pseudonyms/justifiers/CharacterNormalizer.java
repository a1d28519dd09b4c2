package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;

/**
 * Normalize the characters in the string to fit within the
 * iso-8859-1 character set (latin1). Characters not in this
 * character set are handled by a delegated to a character 
 * normalizer. By default the delegated normalizer is the 
 * UniversalNameChars() method in the formulas class. 
 */
public class CharacterNormalizer implements Justifier {

	private Formulas formulas = new Formulas();
	private nl.dorvolio.zorgttp.pvm.service.formulas.impl.CharacterNormalizer characterNormalizer ;

	/**
	 * De constructor zet de delegated character normalizer op de default waarde.
	 */
	public CharacterNormalizer() {
		formulas.setCharacterNormalizer(new DefaultCharacterNormalizerImpl());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier#justify(java.lang.String)
	 */
	@Override
	public String justify(String value) {
		// Order matters: the normalizers work on ISO-8859-1 bytes, so the string is encoded first,
		// normalized in place, then decoded back.
		return decode(normalize(encode(value)));
	}

	/**
	 * Stellen de name chars zoals gebruikt in de UniversalNameChars methode.
	 * 
	 * @param in dee name chars
	 * @return name chars
	 */
	protected byte[] normalize(byte[] in) {
		// The constructor's default sits in formulas, not in this field, so without a setter call
		// universalNameChars handles the bytes.
		if (characterNormalizer == null) {
			formulas.universalNameChars(in);
		} else {
			characterNormalizer.normalize(in);
		}
		// Return values of the normalizers are ignored; any change must be made in the array
		// itself.
		return in;
	}

	/**
	 * Decodeer de iso-8859-1 bytes naar een UTF-8 string.
	 * 
	 * @param bytes de bytes om te decoden
	 * @return de nieuwe UTF-8 string
	 */
	private String decode(byte[] bytes) {
		return formulas.decodeFrom8859_1(bytes);
	}

	/**
	 * Encodeer de string naar iso-8859-1
	 * 
	 * @param s de karakter string
	 * @return de bytes in iso-8859-1 character set
	 */
	private byte[] encode(String s) {
		return formulas.encodeTo8859_1(s);
	}

	/**
	 * Stel de character normalizer in.
	 * 
	 * @param characterNormalizer de nieuwe character normalizer
	 */
	public void setCharacterNormalizer(
			nl.dorvolio.zorgttp.pvm.service.formulas.impl.CharacterNormalizer characterNormalizer) {
		this.characterNormalizer = characterNormalizer;
	}

	/**
	 * Stel de formules in.
	 * 
	 * @param formulas de nieuwe formules
	 */
	public void setFormulas(Formulas formulas) {
		// Replacing formulas discards the DefaultCharacterNormalizerImpl the constructor installed
		// on the previous instance.
		this.formulas = formulas;
	}

}
