package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.vws;

import java.nio.charset.Charset;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.BaseGenericGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.GeneratorFormat;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * The output is the external header text followed by the Base64 of 24 bytes: 3 internal header
 * bytes, 16 digest bytes and 5 checksum bytes. That gives 32 characters with no padding.
 */
public class VWSGenericGenerator extends BaseGenericGenerator implements InitializingBean {

	/**
	 * Applies to the basis bytes and to both headers, so changing it changes every pseudonym with
	 * non-ASCII input.
	 */
	private static final String CHARSET_NAME = "UTF-8";

	protected byte version = 1;			//  version byte 0x01 of 0x02, added by constructInternalHeader()
	private short ttpId;				// ttp id
	private String customer;			// customer name
	private String pdType = "H";		// PD type
	private String pdKind;				// PD kind

	/**
	 * Both headers are null until afterPropertiesSet runs. concatenate skips nulls, so build would
	 * silently leave them out.
	 */
	private byte[] inHeader;

	private byte[] exHeader;
	private String emptyPseudonym;

	private Charset charset = Charset.forName(CHARSET_NAME);

	protected Formulas formulas = new Formulas();

	/**
	 * Constructor setting the salt to an empty value.
	 */
	public VWSGenericGenerator() {
		// With an empty salt the basis is hashed on its own unless a salt is configured.
		setSectorSalt("");
	}

	/* (non-Javadoc)
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.BaseGenericGenerator#build(java.lang.String)
	 */
	@Override
	public String build(String cBasis) {
		
		// 1. Add sector Salt
		byte[] input = getBytes(cBasis + sectorSalt); //  C_basis(+ salt)

		// 2. SHA digest C
		byte[] shaDigest = shaDigest(input);
		
		// 3. Take first (left-aligned) 16 bytes of C and relabel as c
		//    [rest is lost and not used any further]
		byte[] inputSHA = truncate(shaDigest, 16);

		// 4. Internal pseudonym ik
		byte[] payload = concatenate(inHeader, inputSHA);

		// 5. SHA-256 digest Ik (compute cs = SHA-256( PD  v_ik ))
		byte[] checksumSHA256 = formulas.sha256(concatenate(exHeader, payload));

		// 6. Take first (left-aligned) 5 bytes of Ik_sha and relabel as cs
		//    [rest (right-most 27 bytes) is lost and not used any further]
		byte[] checksumSHA256truncated = truncate(checksumSHA256, 5);

		// 7. Final pseudonym PD ik
		byte[] authPayload = concatenate(inHeader, inputSHA, checksumSHA256truncated);

		// 8. Base64-conversion Pseudo_b64
		byte[] authPayloadBase64e = Base64.encodeBase64(authPayload);

		// Pseudonym
		return GeneratorFormat.wrap(
		    drmlabel,
		    new String(concatenate(exHeader , authPayloadBase64e), charset)
		);
	}

	/**
	 * Bereken de sha digest van de invoer string. De digest wordt berekend met 
	 * formulas sha256 methode maar kan worden overschreven voor afgeleide 
	 * implementaties.
	 * 
	 * @param input de data om te digesten.
	 * @return de digest.
	 */
	protected byte[] shaDigest(byte[] input) {
		// Hook for the basis digest only; subclasses may swap the algorithm, but the checksum
		// stays SHA-256.
		return formulas.sha256(input);
	}

	@Override
	public String empty() {
		return emptyPseudonym;
	}

	/**
	 * Bekap een deel van de invoer data tot een lengte.
	 * 
	 * @param input de invoerdata.
	 * @param length de lengte: de hoeveelheid data.
	 * 
	 * @return de ingekorte data.
	 */
	public byte[] truncate(byte[] input, int length) {
		// Returns the first length bytes. Shorter input comes back whole, not padded.
		return ArrayUtils.subarray(input, 0, length);
	}

	/**
	 * Concatenate arrays of bytes.
	 * 
	 * @param arrays de arrays voor concatenatie.
	 * 
	 * @return de data.
	 */
	public byte[] concatenate(byte[]... arrays) {
		// ArrayUtils.addAll ignores a null argument, so null arrays simply vanish from the result.
		byte[] concatenate = new byte[0];
		for (byte[] array : arrays) {
			concatenate = ArrayUtils.addAll(concatenate, array);
		}
		return concatenate;
	}

	/**
	 * Creeart geschikte bytes van de invoer.
	 * 
	 * @param input de invoer.
	 */
	private byte[] getBytes(String input) {
		return input.getBytes(charset);
	}

	/**
	 * Stel de versie byte in.
	 * 
	 * @param version de versie.
	 */
	public void setVersion(byte version) {
		// Takes effect only in afterPropertiesSet, which builds the internal header from it.
		if ( version == 1 || version == 2)
			this.version = version;
		else
			throw new IllegalArgumentException("Version byte is not 0x1 or 0x2.");
	}
	
	/**
	 * Stel de ttp id in.
	 * 
	 * @param ttpId de id.
	 */
	public void setTtpId(short ttpId) {
		this.ttpId = ttpId;
	}

	/**
	 * Stel PD soort in.
	 * 
	 * @param pdKind de soort.
	 */
	public void setPdKind(String pdKind) {
		this.pdKind = pdKind;
	}

	/**
	 * Stel PD klant in.
	 * 
	 * @param customer de klant.
	 */
	public void setCustomer(String customer) {
		this.customer = customer;
	}

	/**
	 * Stel byte karakterset encoding in.
	 * 
	 * @param charset de naam van karakterset.
	 */
	public void setCharset(String charset) {
		// Charset.forName rejects an unknown name immediately, at configuration time.
		this.charset = Charset.forName(charset);
	}

	/**
	 * Stel de PD type in.
	 * 
	 * @param pdType de type
	 */
	public void setPdType(String pdType) {
		this.pdType = pdType;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// All header setters must be called before this point; later changes do not reach the
		// headers or the empty pseudonym.
		this.inHeader = constructInternalHeader(version, ttpId);
		this.exHeader = constructExternalHeader(customer, pdType, pdKind);
		// "1" plus 31 dashes is 32 characters, the same length as the Base64 part of a real
		// pseudonym.
		this.emptyPseudonym = GeneratorFormat.wrap(
		    drmlabel,
		    new String(exHeader, charset) + "1" + StringUtils.repeat('-', 31)
		);
	}

	/**
	 * Creeer de interne header.
	 * 
	 * @param version de versie header byte.
	 * @param ttpId de ttp id.
	 * @return byte het resultaat.
	 */
	protected byte[] constructInternalHeader(byte version, short ttpId) {
		// Big-endian layout: ttpId 0x1234 becomes bytes 0x12, 0x34. A negative ttpId such as -1
		// becomes 0xFF, 0xFF.
		byte[] result = new byte[3];
		result[0] = version;
		result[1] = (byte) ((ttpId >> 8) & 0xFF); // first byte (most significant byte)
		result[2] = (byte) (ttpId & 0xFF); // last byte (least significant byte)
		return result;
	}

	/**
	 * Creeer the externe header.
	 * 
	 * @param customer de klant.
	 * @param pdType de type.
	 * @param pdKind de soort.
	 * @return de externe header.
	 */
	protected byte[] constructExternalHeader (String customer, String pdType, String pdKind) {
		// Gives e.g. "abc-H-x-". The trailing dash separates the header from the payload, and a
		// null part appears as "null".
		return getBytes(customer + "-" + pdType + "-" + pdKind + "-");
	}

}
