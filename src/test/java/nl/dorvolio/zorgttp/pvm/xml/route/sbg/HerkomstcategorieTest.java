package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class HerkomstcategorieTest {

	@BeforeClass
	public static void lists() {
		HerkomstcategorieAttributeReplacer replacer = new HerkomstcategorieAttributeReplacer();
		replacer.setAutochtoneLanden(Arrays.asList("NL", "NLD"));
		replacer.setWesterseAllochtoneLanden(Arrays.asList("BE", "DE"));
		replacer.setNietWesterseLanden(Arrays.asList("MA", "TR", "SR"));
	}

	private static String code(String moeder, String vader) {
		return Herkomstcategorie.categorieVoorPatient(moeder, vader).getCodeSBG();
	}

	@Test
	public void aNonWesternParentMakesTheChildNonWestern() {
		assertEquals("3", code("MA", "NL"));
		assertEquals("3", code("", "SR"));
	}

	@Test
	public void withBothParentsBornAbroadTheMothersCountryDecides() {
		assertEquals("3", code("TR", "BE"));
		assertEquals("2", code("BE", "tr"));
	}

	@Test
	public void aWesternParentWithADutchOneMakesTheChildWestern() {
		assertEquals("2", code("NL", " de "));
		assertEquals("2", code("BE", null));
	}

	@Test
	public void dutchParentsOrOneDutchAndOneUnknownMakeTheChildAutochtoon() {
		assertEquals("1", code("NLD", "NL"));
		assertEquals("1", code("NL", "XX"));
		assertEquals("1", code(null, "NL"));
	}

	@Test
	public void unknownOrMissingCountriesGiveInvalidOrNotDelivered() {
		assertEquals("-1", code("XX", ""));
		assertEquals("-2", code(null, " "));
	}
}
