package nl.dorvolio.zorgttp.pvm.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurence;

import org.junit.Test;

public class DefaultProcessingResultTest {

	private static ValidationDescription error(int code, boolean fatal, String sourceRef) {
		return new ValidationDescription(code, "field", "msg", "content", sourceRef, fatal, null);
	}

	@Test
	public void ignoredCodesDoNotFailTheRunEvenWhenFatal() {
		DefaultProcessingResult result = new DefaultProcessingResult(Arrays.asList(1000));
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
		assertEquals(3, result.getErrors().size());
		long total = 0;
		for (ValidationDescriptionOccurence occ : result.getErrorsSummary()) {
			total += occ.getOccurence();
		}
		assertEquals(6, total);
		assertEquals(5, result.getErrorsSummary().iterator().next().getOccurence());
	}

	@Test
	public void errorsAreOrderedByTheErrorSorter() {
		DefaultProcessingResult result = new DefaultProcessingResult(null);
		result.setErrorSorter(new LineNumberComparator());
		result.addErrorDesc(error(1, false, "10"));
		result.addErrorDesc(error(2, false, "9:3"));
		result.addErrorDesc(error(3, false, "-"));
		result.addErrorDesc(error(4, false, null));
		List<ValidationDescription> errors = result.getErrors();
		assertEquals(Arrays.asList("-", null, "9:3", "10"), Arrays.asList(errors.get(0).getSourceRef(),
				errors.get(1).getSourceRef(), errors.get(2).getSourceRef(), errors.get(3).getSourceRef()));
	}

	@Test
	public void sourceReferenceComparatorOrdersAsTextThenByAdditionalReference() {
		SourceReferenceComparator comparator = new SourceReferenceComparator();
		ValidationDescription a = new ValidationDescription(1, "", "", "", "10", false, "b");
		ValidationDescription b = new ValidationDescription(1, "", "", "", "10", false, "a");
		ValidationDescription c = new ValidationDescription(1, "", "", "", "9", false, null);
		ValidationDescription none = new ValidationDescription(1, "", "", "", null, false, null);
		assertTrue(comparator.compare(b, a) < 0);
		assertTrue(comparator.compare(a, c) < 0);
		assertTrue(comparator.compare(none, a) < 0);
		assertEquals(0, comparator.compare(none, none));
	}
}
