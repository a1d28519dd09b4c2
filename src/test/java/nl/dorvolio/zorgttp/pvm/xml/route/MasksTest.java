/*
 * Checks the apply results of the masks a fixed-position route can put on its fields. The masks
 * covered are white- and blacklists, postcode areas, a year capped by a maximum age, a condition
 * that picks between two masks, and blanking that keeps a number of characters on one side.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.GregorianCalendar;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.ClassicMask;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.BlacklistMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.BlankingMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.WhitelistMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.WhitelistPostcodeMask;
import nl.dorvolio.zorgttp.pvm.xml.route.ddd.YearWithMaxAgeLimit;

import org.junit.Test;

/** The rules of the masks a fixed-position route puts on its fields. */
public class MasksTest {

	@Test
	public void aWhitelistLetsOnlyItsValuesThroughAndABlacklistMasksOnlyItsValues() {
		WhitelistMask white = new WhitelistMask();
		white.setList(Arrays.asList("0303", "0313"));
		assertEquals("0313", white.apply("0313"));
		// A value not on the whitelist becomes one # per character.
		assertEquals("####", white.apply("0399"));
		BlacklistMask black = new BlacklistMask();
		black.setList(Arrays.asList("Q87.1"));
		black.setMasked("*");
		// A blacklisted value is replaced by the configured masked string as a whole.
		assertEquals("*", black.apply("Q87.1"));
		assertEquals("J45.0", black.apply("J45.0"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aBlacklistCannotBeTurnedIntoAWhitelist() {
		// Setting whitelist on a blacklist throws.
		new BlacklistMask().setWhitelist(true);
	}

	@Test
	public void aPostcodeInAWhitelistedAreaKeepsItsFourDigitsAndAnyOtherIsMaskedEntirely() {
		WhitelistPostcodeMask mask = new WhitelistPostcodeMask();
		assertEquals("1011##", mask.apply("1011AB"));
		// The area digits are kept and each other character becomes #, including the space, so 7
		// characters stay 7.
		assertEquals("3511###", mask.apply("3511 CD"));
		assertEquals("######", mask.apply("9999ZZ"));
		// Neither 9999 nor 1010 is a kept area, so the whole value is masked.
		assertEquals("######", mask.apply("1010AB"));
	}

	@Test
	public void aYearBeyondTheAgeLimitBecomesTheOldestYearAllowed() {
		YearWithMaxAgeLimit mask = new YearWithMaxAgeLimit();
		// Month 5 is June in GregorianCalendar, so the reference date is 1 June 2013.
		mask.setReferenceDate(new GregorianCalendar(2013, 5, 1).getTime());
		// Under the default age limit, 1916 is the oldest year kept, so 1915 is raised to it.
		assertEquals("1916", mask.apply("19150101"));
		assertEquals("1916", mask.apply("19160101"));
		assertEquals("1917", mask.apply("19170101"));
		mask.setMaximumAgeInYears(10);
		mask.setKeepDirection(BlankDirection.KEEP_RIGHTMOST);
		// The year is read from the rightmost four characters; 1990 is over 10 years before 2013,
		// so it becomes 2013−10 = 2003.
		assertEquals("2003", mask.apply("01011990"));
		assertEquals("2010", mask.apply("01012010"));
	}

	@Test
	public void aConditionPicksTheMaskAndBlanksWhenItDoesNotHold() {
		BlankingMask keepYear = new BlankingMask();
		keepYear.setCharactersToKeep(4);
		ConditionMask mask = new ConditionMask();
		mask.setRegex("\\d{8}");
		mask.setWhen(keepYear);
		assertEquals("2023####", mask.apply("20230517"));
		// The value does not match and no otherwise mask is set, so it is blanked to spaces of the
		// same length.
		assertEquals("        ", mask.apply("onbekend"));

		ConditionMask equal = new ConditionMask();
		equal.setCompareValue("geen");
		equal.setIgnoreCase(true);
		equal.setWhen(new FieldMaskingFixedPositionXMLEventReader.PassThroughMask());
		equal.setOtherwise(keepYear);
		// geen matches ignoring case, so the pass-through mask keeps GEEN.
		assertEquals("GEEN", equal.apply("GEEN"));
		// welnee is not geen, so the otherwise mask keeps four characters.
		assertEquals("weln##", equal.apply("welnee"));
	}

	@Test
	public void blankingKeepsTheCharactersOnTheChosenSide() {
		BlankingMask mask = new BlankingMask();
		mask.setCharactersToKeep(2);
		mask.setKeepDirection(BlankDirection.KEEP_RIGHTMOST);
		mask.setBlanks("X");
		// Two rightmost characters are kept, and each blanked one becomes X.
		assertEquals("XX12", mask.apply("2012"));
		// A value shorter than the keep count stays as it is.
		assertEquals("1", mask.apply("1"));
		ClassicMask classic = new ClassicMask();
		classic.setCharactersToKeep(4);
		// The classic mask leaves a value shorter than its keep count unchanged.
		assertEquals("ab", classic.apply("ab"));
	}
}
