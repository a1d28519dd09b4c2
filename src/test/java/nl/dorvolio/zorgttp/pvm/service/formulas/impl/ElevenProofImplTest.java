/*
 * Checks ElevenProof.isValid. It accepts eight- or nine-digit strings that pass the BSN eleven
 * test and rejects other lengths, non-digits, spaces, null and all zeros.
 */
package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElevenProofImplTest {

	private final ElevenProof proof = new ElevenProofImpl();

	@Test
	public void acceptsNumbersPassingTheBsnElevenTest() {
		// 1·9+2·8+3·7+4·6+5·5+6·4+7·3+8·2 gives 156, and subtracting the last digit 2 gives 154,
		// which is 14·11.
		assertTrue(proof.isValid("123456782"));
		assertTrue(proof.isValid("111222333"));
		// Eight digits are weighed as if a zero led them: 1·8+2·2−1 = 11.
		assertTrue(proof.isValid("10000021"));
	}

	@Test
	public void rejectsNumbersFailingTheElevenTest() {
		assertFalse(proof.isValid("123456789"));
		assertFalse(proof.isValid("10000022"));
		// All zeros sums to 0, which 11 divides, yet the value is refused.
		assertFalse(proof.isValid("000000000"));
	}

	@Test
	public void rejectsWrongLengthAndNonNumericValues() {
		assertFalse(proof.isValid("1234567"));
		assertFalse(proof.isValid("1234567820"));
		assertFalse(proof.isValid("12345678a"));
		assertFalse(proof.isValid(" 23456782"));
		assertFalse(proof.isValid(null));
	}
}
