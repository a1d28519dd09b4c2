/*
 * Pseudonymises a record by hashing a field value together with a birthdate. getValue takes the
 * value of the field labelled built-in:BSN from GenericField and appends the birthdate formatted
 * by an inner BirthdateField. It encodes the joined string in the configured charset, digests it
 * and returns the digest as hexadecimal. The digest algorithm, the charset and the birthdate
 * output pattern can each be replaced through setters.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.mediq;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.BirthdateField;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.Justifier;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.LeftPadJustifier;

public class MediqHashField extends GenericField {

	private String charset = "ISO-8859-1";
	/**
	 * MessageDigest.digest resets the instance after each call, so one instance serves successive
	 * records.
	 */
	private MessageDigest digest;
	private BirthdateField birthdateField = new BirthdateField();

	public MediqHashField() {
		setLabel("built-in:BSN");
		setHashName("MD5");
		List<Justifier> manipulators = new ArrayList<Justifier>();
		LeftPadJustifier leftPadJustifier = new LeftPadJustifier();
		// Values shorter than nine characters get leading zeros, so 12345678 becomes 012345678;
		// longer values are not cut.
		leftPadJustifier.setPadStr("0");
		leftPadJustifier.setSize(9);
		manipulators.add(leftPadJustifier);
		this.setManipulators(manipulators);
	}

	/*
	 * (non-Javadoc)
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.GenericField#getValue(nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext)
	 */
	@Override
	public String getValue(PseudonimizationRecordContext pseudonimizationRecordContext) {
		return hash(super.getValue(pseudonimizationRecordContext), birthdateField.getValue(pseudonimizationRecordContext));
	}

	private String hash(String formattedBSN, String formattedBirthdate) {
		String s = formattedBSN + formattedBirthdate;
		try {
			// Signum 1 reads the digest as unsigned, and toString(16) drops leading zeros, so an
			// MD5 result can have fewer than 32 hex digits.
			return new BigInteger(1, digest.digest(s.getBytes(charset))).toString(16);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name only fails here, at hashing time, as an unchecked exception.
			throw new  RuntimeException(e);
		}
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setHashName(String hashName) {
		try {
			// An unknown algorithm name fails as soon as it is configured, as an unchecked
			// exception.
			this.digest = MessageDigest.getInstance(hashName);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public void setOutFormatPattern(String pattern) {
		this.birthdateField.setOutFormatPattern(pattern);
	}

}
