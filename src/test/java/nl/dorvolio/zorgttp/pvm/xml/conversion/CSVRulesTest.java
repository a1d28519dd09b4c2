/*
 * Checks the CSV conversion rules. CSVHeaderValidation registers one or more expected headers;
 * verify and match compare a header against them, and the result is worded through three format
 * strings. LengthLimitingRowFactory refuses cells and lines over its limits and prefixes the file
 * name and line number to its message. It also checks the header at some line numbers and not at
 * others. The last test checks the age computations.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVHeaderValidation.HeaderMatchResult;
import nl.welmeno.zorgttp.pvm.xml.conversion.csv.LengthLimitingRowFactory;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/** The header-validation and row-length rules of the CSV conversion. */
public class CSVRulesTest {
	/**
	 * These are the formats for missing only, extra only, and both; %1$s gets the missing names
	 * and %2$s the extra ones, separated by commas.
	 */
	private static final String[] MESSAGES = { "missing %1$s", "extra %2$s", "missing %1$s, extra %2$s" };

	private static String text(HeaderMatchResult result) {
		return result.asText(MESSAGES[0], MESSAGES[1], MESSAGES[2]);
	}

	@Test
	public void aHeaderMatchesInAnyOrderIgnoringCaseAndNamesWhatIsMissingOrExtra() {
		CSVHeaderValidation validation = new CSVHeaderValidation().register(new String[] { "BSN", "Naam", "Postcode" });
		assertTrue(validation.verify(new String[] { "postcode", "bsn", "NAAM" }));
		// A duplicate column fails even though every name matches.
		assertFalse(validation.verify(new String[] { "BSN", "Naam", "Postcode", "Postcode" }));
		assertEquals("missing Postcode", text(validation.match(new String[] { "BSN", "Naam" })));
		assertEquals("extra Plaats", text(validation.match(new String[] { "BSN", "Naam", "Postcode", "Plaats" })));
		// Missing names come in the order they were registered.
		assertEquals("missing Naam, Postcode, extra Achternaam", text(validation.match(new String[] { "BSN", "Achternaam" })));
	}

	@Test
	public void theBestOfSeveralFormatsIsReportedAndRegularExpressionsMatchTrimmed() {
		// Two formats are registered, and match reports against the closer one. The option turns
		// expected names into regular expressions, matched on trimmed values and ignoring case.
		CSVHeaderValidation validation = new CSVHeaderValidation().register(new String[] { "A", "B" })
				.register(Arrays.asList("BSN", "Geboorte.*", "Naam")).enableTrimmedCaseInsensitiveRegExp();
		assertTrue(validation.verify(Arrays.asList(" bsn ", "Geboortedatum", "naam")));
		// BSN and Geboortedatum match the second format, so only Naam is reported missing.
		assertEquals("missing Naam", text(validation.match(new String[] { "BSN", "Geboortedatum" })));
		try {
			validation.match(new String[] { "BSN" }).throwRuntimeException(MESSAGES[0], MESSAGES[1], MESSAGES[2]);
			fail();
		} catch (RuntimeException e) {
			// A missing regular-expression column is shown by its pattern text.
			assertEquals("missing Geboorte.*, Naam", e.getMessage());
		}
	}

	@Test
	public void rowsOverTheCellOrRowLimitAreRefusedWithFileAndLine() {
		LengthLimitingRowFactory factory = new LengthLimitingRowFactory();
		File file = new File("patients.csv");
		String cell512 = StringUtils.repeat('x', 512);
		// A cell of exactly 512 characters is accepted, so the cell limit is inclusive.
		CSVRow row = factory.createNewRow(file, 5, null, new String[] { cell512, "" }, ";", "\"");
		assertEquals(cell512, row.getValue(0));
		assertRefused(factory, file, new String[] { cell512 + "x" }, null, "[patients.csv:5] Value length 513 exceeds cell limit of 512");
		String[] seventeenFullCells = new String[17];
		Arrays.fill(seventeenFullCells, cell512);
		// Each cell is at the limit, but 17·512 = 8704 exceeds the line limit of 8192.
		assertRefused(factory, file, seventeenFullCells, null, "[patients.csv:5] Line length 8704 exceeds limit of 8192");
	}

	@Test
	public void theHeaderIsCheckedOnTheFirstRowsAndEveryIntervalWithTheHeaderLine() {
		LengthLimitingRowFactory factory = new LengthLimitingRowFactory();
		File file = new File("patients.csv");
		java.util.List<String> longHeader = Arrays.asList("BSN", StringUtils.repeat('k', 600));
		String[] values = { "1", "2" };
		assertRefused(factory, file, values, longHeader, 2, "[patients.csv:1] Value length 600");
		factory.createNewRow(file, 5, longHeader, values, ";", "\"");
		assertRefused(factory, file, values, longHeader, 200, "[patients.csv:200] Value length 600");
	}

	@Test
	public void anAgeCountsFromTheBirthdayInYearsAndFromTheMonthInMonths() throws Exception {
		Leeftijdscategorieen categories = new Leeftijdscategorieen();
		categories.setIntervals(new int[] { 0, 18, 65 });
		// born after February of a leap year: 18 on the birthday in a year that is not
		assertEquals(1, categories.getCategory("dd-MM-yyyy", "01-03-2000", "01-03-2018"));
		AgeComputer months = new AgeComputer();
		// A resolution of 12 makes forDate count months.
		months.setResolution(12);
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd-MM-yyyy");
		// From 1 June 2000 to 1 March 2010 is 9 years and 9 months, so 117.
		assertEquals(117, months.forDate(format.parse("01-06-2000"), format.parse("01-03-2010")));
	}

	private static void assertRefused(LengthLimitingRowFactory factory, File file, String[] values, java.util.List<String> header,
			String message) {
		assertRefused(factory, file, values, header, 5, message);
	}

	/**
	 * Expects an IllegalArgumentException whose message starts with the given text, which includes
	 * the "[file:line]" prefix.
	 */
	private static void assertRefused(LengthLimitingRowFactory factory, File file, String[] values, java.util.List<String> header,
			int line, String message) {
		try {
			factory.createNewRow(file, line, header, values, ";", "\"");
			fail("accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
