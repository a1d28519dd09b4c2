/*
 * Checks two rules of DefaultProcessingResult. Codes passed to the constructor stay in the error
 * list but set neither isThereAnyError nor isThereAnyFatalError. With maxSameTypeError set, the
 * number of stored errors per code is capped, while the summary still counts every occurrence.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurence;

import org.junit.Test;

public class DefaultProcessingResultTest {

	/**
	 * Builds a ValidationDescription with the given code, fatal flag and sourceRef; the other
	 * fields are fixed.
	 */
	private static ValidationDescription error(int code, boolean fatal, String sourceRef) {
		return new ValidationDescription(code, "field", "msg", "content", sourceRef, fatal, null);
	}

	@Test
	public void ignoredCodesDoNotFailTheRunEvenWhenFatal() {
		DefaultProcessingResult result = new DefaultProcessingResult(Arrays.asList(1000));
		// Code 1000 is on the ignore list: it is still stored, so getErrors has size 1, yet even
		// as a fatal error it sets no flag.
		result.addErrorDesc(error(1000, true, ""));
		assertFalse(result.isThereAnyError());
		assertFalse(result.isThereAnyFatalError());
		assertEquals(1, result.getErrors().size());

		result.addErrorDesc(error(10, false, "3"));
		assertTrue(result.isThereAnyError());
		assertFalse(result.isThereAnyFatalError());

		result.addErrorDesc(error(11, true, "4"));
		assertTrue(result.isThereAnyFatalError());
	}

	@Test
	public void maxSameTypeErrorCapsTheListButCountsEveryOccurrence() {
		DefaultProcessingResult result = new DefaultProcessingResult(null);
		result.setMaxSameTypeError(2);
		for (int i = 1; i <= 5; i++) {
			result.addErrorDesc(error(20, false, "" + i));
		}
		result.addErrorDesc(error(30, false, "9"));
		// Code 20 is added five times with a cap of 2, so 2 are stored; code 30 adds 1, giving 3
		// entries.
		assertEquals(3, result.getErrors().size());
		long total = 0;
		for (ValidationDescriptionOccurence occ : result.getErrorsSummary()) {
			total += occ.getOccurence();
		}
		// The summary counts 5 occurrences of code 20 and 1 of code 30, so 6, even though only 3
		// errors were stored.
		assertEquals(6, total);
		assertEquals(5, result.getErrorsSummary().iterator().next().getOccurence());
	}
}
