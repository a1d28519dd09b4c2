package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

/**
 * The eleven-test of a Dutch BSN: for the digits d1..d9,
 * 9*d1 + 8*d2 + ... + 2*d8 - 1*d9 must be divisible by 11. An 8-digit number is taken with a
 * leading zero. Other lengths, non-digits and the all-zero number are invalid.
 */
public class ElevenProofImpl implements ElevenProof {

	@Override
	public boolean isValid(String value) {
		if (value == null || !value.matches("\\d{8,9}") || value.matches("0+")) {
			return false;
		}
		String bsn = value.length() == 8 ? "0" + value : value;
		// The last digit counts with weight -1. For 111222333: 9+8+7+12+10+8+9+6 = 69, and 69 - 3
		// = 66, which is divisible by 11.
		int sum = -(bsn.charAt(8) - '0');
		for (int i = 0; i < 8; i++) {
			sum += (9 - i) * (bsn.charAt(i) - '0');
		}
		// The sum can be negative, as -9 is for 000000009. A nonzero remainder still means
		// invalid.
		return sum % 11 == 0;
	}
}
