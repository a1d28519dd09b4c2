/*
 * Variant of the VWS generator that digests its input with formulas.sha3 and only accepts a
 * version byte of 3 or higher, defaulting to 3.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.sha;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.vws.VWSGenericGenerator;

public class GenericSHA3Generator extends VWSGenericGenerator {

	public GenericSHA3Generator() {
		version = 3;
	}
	
	@Override
	public void setVersion(byte version) {
		if ( version >= 3 )
			this.version = version;
		else
			throw new IllegalArgumentException("Version byte is not 0x3 or higher");
	}
	
	@Override
	protected byte[] shaDigest(byte[] input) {
		return formulas.sha3(input);
	}

	
}
