package nl.dorvolio.zorgttp.pvm.xml.validation.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class SubscriptionDateValidatorTest {

	private final SubscriptionDateValidator validator = new SubscriptionDateValidator();

	private String check(String value) {
		return validator.validateValue(value, "1", null) == null ? null : value;
	}

	@Test
	public void aPastOrCurrentMonthOrABlankFieldPassesAnythingElseIsAnError() {
		DateTimeFormatter yyyyMM = DateTimeFormatter.ofPattern("yyyyMM");
		assertNull(check("190001"));
		assertNull(check(YearMonth.now().format(yyyyMM)));
		assertNull(check("      "));
		String nextMonth = YearMonth.now().plusMonths(1).format(yyyyMM);
		for (String wrong : new String[] { nextMonth, "202313", "202300", "189912", "2023-1", "20230101", "\t\t\t\t\t\t\t" }) {
			assertEquals(wrong, check(wrong));
		}
	}
}
