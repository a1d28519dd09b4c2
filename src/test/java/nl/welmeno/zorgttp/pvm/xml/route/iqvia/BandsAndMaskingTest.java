package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

public class BandsAndMaskingTest {

	@Test
	public void ageBandsIncludeTheLowerBoundAndOpenAtBothEnds() {
		AgeBandDefinition age = new AgeBandDefinition();
		assertEquals("<11", age.convertValueToBand("10", "#", null));
		assertEquals("11-18", age.convertValueToBand("11", "#", null));
		assertEquals("45-50", age.convertValueToBand("49.9", "#", null));
		assertEquals(">=80", age.convertValueToBand("80", "#", null));
		assertNull(age.convertValueToBand("onbekend", "#", null));
		age.setAgeClasses(new int[] { 65, 18 });
		assertEquals("18-65", age.convertValueToBand("40", "#", null));
	}

	@Test
	public void bmiAndBsaBandsFollowTheirClasses() {
		assertEquals("30.0-35.0", new BMIBandDefinition().convertValueToBand("30", "#", null));
		assertEquals("<18.5", new BMIBandDefinition().convertValueToBand("18.49", "#", null));
		BSABandDefinition bsa = new BSABandDefinition();
		bsa.setBMIClasses(new double[] { 2.0, 1.5 });
		assertEquals("1.5-2.0", bsa.convertValueToBand("1.82", "#", null));
	}

	@Test
	public void theReplacerBandsRoundsDownAndHonoursIgnore() {
		ValueToBandReplacer replacer = new ValueToBandReplacer();
		assertEquals("70-80", replacer.convertValueToBand("73", "false", "#", null));
		assertEquals("", replacer.convertValueToBand(" ", "false", "#", null));
		assertNull(replacer.convertValueToBand("73", "true", "#", null));
		assertEquals("-0", new ValueToBandReplacer.RoundDown(10, 0, 100).convertValueToBand("-5", "#", null));
	}

	@Test
	public void dateOffsetShiftsTenToTwentyFourDaysTheSameForTheSameSeed() {
		MaskDateTime.DateOffset offset = new MaskDateTime.DateOffset();
		for (String seed : new String[] { "a", "b", "c", "d", "e", "f" }) {
			LocalDate shifted = LocalDate.parse(offset.mask("2021-01-01", "yyyy-MM-dd", null, seed).getDate());
			long days = shifted.toEpochDay() - LocalDate.of(2021, 1, 1).toEpochDay();
			assertTrue(seed + ": " + days, days >= 10 && days <= 24);
			assertEquals(shifted.toString(), offset.mask("2021-01-01", "yyyy-MM-dd", null, seed).getDate());
		}
		offset.setSalt("other");
		assertNotEquals(offset.mask("2021-01-01", "yyyy-MM-dd", null, "a").getDate(),
				new MaskDateTime.DateOffset().mask("2021-01-01", "yyyy-MM-dd", null, "a").getDate());
		// a date that cannot be shifted is left out
		assertEquals("", offset.mask("2021-02-30", "yyyy-MM-dd", null, "a").getDate());
	}

	@Test
	public void timeRemovalAndValidDatesPassThrough() {
		assertEquals("2021-03-07", new MaskDateTime.SimpleTimeRemoval().mask("2021-03-07 09:15", null, null, null).getDate());
		ValidDatesPassThrough valid = new ValidDatesPassThrough();
		assertEquals("2021-03-07", valid.mask("2021-03-07", "yyyy-MM-dd", null, null).getDate());
		assertEquals("0915", valid.mask("2021-03-07", "yyyy-MM-dd", "0915", null).getSequence());
		assertEquals("", valid.mask("1899-12-31", "yyyy-MM-dd", null, null).getDate());
		assertEquals("", valid.mask(LocalDate.now().plusYears(1) + "", "yyyy-MM-dd", null, null).getDate());
		assertEquals("", valid.mask("2021-02-30", "yyyy-MM-dd", null, null).getDate());
	}
}
