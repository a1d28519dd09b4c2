package nl.dorvolio.zorgttp.pvm.service.formulas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.service.formulas.impl.CharacterNormalizer;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.NameNormalisationRulesImpl;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/**
 * The string and hash functions the pseudonym formulas are written in (xBase style names).
 * Strings are hashed as ISO-8859-1 bytes. md5() needs setMd5(), normalizeName() needs
 * setNameNormalisationRules(); the other functions work on a bare instance.
 */
public class Formulas {

	/**
	 * Null until setMd5; md5() and notUpperMD5() then throw IllegalStateException.
	 */
	private MD5Impl md5;
	/**
	 * Null until setNameNormalisationRules; normalizeName then throws NullPointerException.
	 */
	private NameNormalisationRulesImpl nameNormalisationRules;
	/**
	 * Set by default, so universalNameChars works on a bare instance. setCharacterNormalizer can
	 * swap in another normalizer, such as the DIS one.
	 */
	private CharacterNormalizer characterNormalizer = new DefaultCharacterNormalizerImpl();

	/**
	 * @return the MD5 of the ISO-8859-1 bytes of value as 32 upper-case hex characters.
	 */
	public String md5(String value) {
		// false selects upper-case hex digits: 16 digest bytes give 32 characters.
		return new String(Hex.encodeHex(md5Digest(value), false));
	}

	/**
	 * @return the MD5 of the ISO-8859-1 bytes of value as 32 lower-case hex characters.
	 */
	public String notUpperMD5(String value) {
		// true selects lower-case hex digits.
		return new String(Hex.encodeHex(md5Digest(value), true));
	}

	private byte[] md5Digest(String value) {
		if (md5 == null) {
			throw new IllegalStateException("No MD5 implementation set on the formulas");
		}
		// A null value throws NullPointerException from getBytes.
		return md5.digest(encodeTo8859_1(value));
	}

	public String left(String value, int length) {
		return StringUtils.left(value, length);
	}

	public String right(String value, int length) {
		return StringUtils.right(value, length);
	}

	public String upper(String value) {
		return StringUtils.upperCase(value);
	}

	public String allTrim(String value) {
		return StringUtils.trim(value);
	}

	/**
	 * A count of 0 or less gives the empty string.
	 */
	public String space(int count) {
		return StringUtils.repeat(" ", count);
	}

	/**
	 * Left-justify: pad with spaces on the right to width, or cut to the first width characters.
	 */
	public String lJust(String value, int width) {
		// The value is cut first, then padded: lJust("ABCDEF", 4) is "ABCD" and lJust("AB", 4) is
		// "AB  ".
		return StringUtils.rightPad(StringUtils.left(value, width), width);
	}

	/**
	 * Right-justify: pad with spaces on the left to width. A longer value is kept whole.
	 */
	public String rJust(String value, int width) {
		// rJust("AB", 4) is "  AB", while rJust("ABCDEF", 4) stays "ABCDEF".
		return StringUtils.leftPad(value, width);
	}

	/**
	 * Normalise a surname (upper-cased and trimmed) with the name normalisation rules.
	 * 
	 * @param gender the gender code of the formula ("1"/"2"/"9" or "M"/"V"/"X")
	 */
	public String normalizeName(String name, String gender) {
		return nameNormalisationRules.normalize(name, gender);
	}

	/**
	 * Normalise ISO-8859-1 name characters in place with the configured character normalizer.
	 * 
	 * @return the same array
	 */
	public byte[] universalNameChars(byte[] chars) {
		// The caller's array is changed; anyone else holding it sees the normalised bytes.
		characterNormalizer.normalize(chars);
		return chars;
	}

	/**
	 * @return the ISO-8859-1 bytes of value; characters outside latin1 become '?'
	 */
	public byte[] encodeTo8859_1(String value) {
		return value.getBytes(StandardCharsets.ISO_8859_1);
	}

	public String decodeFrom8859_1(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public byte[] sha256(byte[] input) {
		return digest("SHA-256", input);
	}

	/**
	 * @return the SHA3-256 digest (32 bytes)
	 */
	public byte[] sha3(byte[] input) {
		return digest("SHA3-256", input);
	}

	/**
	 * getInstance returns a new digester per call, so these digests need no lock, unlike MD5Impl.
	 * A runtime without the algorithm gives IllegalStateException.
	 */
	private static byte[] digest(String algorithm, byte[] input) {
		try {
			return MessageDigest.getInstance(algorithm).digest(input);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm + " is not available", e);
		}
	}

	public void setMd5(MD5Impl md5) {
		this.md5 = md5;
	}

	public void setNameNormalisationRules(NameNormalisationRulesImpl nameNormalisationRules) {
		this.nameNormalisationRules = nameNormalisationRules;
	}

	public void setCharacterNormalizer(CharacterNormalizer characterNormalizer) {
		this.characterNormalizer = characterNormalizer;
	}
}
