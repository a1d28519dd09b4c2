package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;

import org.apache.log4j.Logger;

/**
 * Normalises a surname for the name based pseudonyms (NGGV, LA1L, GR1G, DIS NGGV).
 * <p>
 * The characters first go through the character normalizer of the formulas (plain upper-case
 * letters). Then the rewrite rules below are applied as a rewrite system: each pass applies the
 * first rule, in this order, that changes the name; it stops when no rule changes the name any
 * more or after maxIterationCount passes.
 * <ol>
 * <li>trim spaces at both ends and fold runs of spaces into one;</li>
 * <li>women (gender "2" or "V"): a double name "PARTNER-OWN" keeps the part after the hyphen,
 * the name of birth;</li>
 * <li>a Dutch name prefix at the start is dropped: "VAN DER BERG" → "DER BERG" → "BERG";</li>
 * <li>a name prefix written after the name is dropped: "BERG, VAN DEN" → "BERG, VAN" → "BERG";</li>
 * <li>last, every character that is no letter A-Z (spaces, hyphens, apostrophes...) is removed.</li>
 * </ol>
 * A name that is only a prefix ("DE") is kept.
 */
public class NameNormalisationRulesImpl {

	private static final Logger LOGGER = Logger.getLogger(NameNormalisationRulesImpl.class);

	private static final String PREFIXES = "(VAN|VON|DE|DEN|DER|DES|DU|DA|DI|LA|LE|TE|TEN|TER|HET|'T|T|OP|IN|AAN|UIT)";

	/**
	 * Order matters: rewrite applies the first rule that changes the name. The lookahead
	 * (?=.*[A-Z]) keeps a bare prefix such as "DE". The catch-all [^A-Z]+ must stay last, or it
	 * would remove the spaces and commas the prefix rules need.
	 */
	private static final Pattern[] RULES = {
		Pattern.compile("^ +| +$|(?<= ) +"),
		Pattern.compile("^[^-]*-(?=.*[A-Z])"),
		Pattern.compile("^" + PREFIXES + " +(?=.*[A-Z])"),
		Pattern.compile("(?<=[A-Z])[ ,]+" + PREFIXES + "$"),
		Pattern.compile("[^A-Z]+") };

	/**
	 * The index into RULES of the hyphen rule; it must follow that rule if RULES is reordered.
	 */
	private static final int WOMEN_ONLY_RULE = 1;

	private Formulas formulas;

	/**
	 * Each pass removes only one prefix, so "VAN DER BERG" needs three passes plus one to confirm
	 * the result. With 0 or less, only the character normalisation is applied and a warning is
	 * logged.
	 */
	private int maxIterationCount = 25;

	public String normalize(String name, String gender) {
		if (name == null) {
			return null;
		}
		// Any other gender code, null included, is treated as not a woman, so the hyphen rule is
		// skipped.
		boolean woman = "2".equals(gender) || "V".equals(gender);
		// Characters outside latin1 become '?' on encoding and then spaces. formulas must be set
		// first, or this throws NullPointerException.
		String result = formulas.decodeFrom8859_1(formulas.universalNameChars(formulas.encodeTo8859_1(name)));
		for (int pass = 0; pass < maxIterationCount; pass++) {
			String rewritten = rewrite(result, woman);
			if (rewritten.equals(result)) {
				return result;
			}
			result = rewritten;
		}
		LOGGER.warn("Name normalisation stopped after " + maxIterationCount + " passes");
		return result;
	}

	private String rewrite(String name, boolean woman) {
		for (int i = 0; i < RULES.length; i++) {
			if (i == WOMEN_ONLY_RULE && !woman) {
				continue;
			}
			// replaceAll works on the whole name, so the space rule fixes every run of spaces in
			// one pass.
			String rewritten = RULES[i].matcher(name).replaceAll("");
			if (!rewritten.equals(name)) {
				return rewritten;
			}
		}
		return name;
	}

	public void setFormulas(Formulas formulas) {
		this.formulas = formulas;
	}

	public void setMaxIterationCount(int maxIterationCount) {
		this.maxIterationCount = maxIterationCount;
	}
}
