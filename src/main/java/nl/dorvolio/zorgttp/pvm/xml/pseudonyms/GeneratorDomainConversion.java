/*
 * Produces the generation-2 empty pseudonym and checks existing values for the domain conversion
 * base class, using the prefix, type, label and drmlabel it inherits. afterPropertiesSet() must
 * run first, because it rejects a bad configuration and compiles the pattern that isValidValue()
 * depends on.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Generates 2nd generation domain conversion pseudonyms.
 */
public class GeneratorDomainConversion extends BaseGeneratorDomainConversion implements InitializingBean {
	private static final Log log = LogFactory.getLog(GeneratorDomainConversion.class);
	private static final int GENERATION = 2;
	protected Formulas formulas = new Formulas();

	//=============================================================
	// non spring configured
	//=============================================================

	private Pattern validPattern;

	//=============================================================
	// methods
	//=============================================================

	@Override
	protected boolean isValidValue(String value) {
		// matches() needs the whole value to fit. With type X, a value passes only if it is two
		// characters, then 2X, then 28 characters (32 in all), or exactly 28 spaces.
		final Matcher matcher = validPattern.matcher(value);
		return matcher.matches();
	}

	@Override
	protected String generateEmptyPseudonym() {
		// The 28 spaces fill the pseudonym part, so even an empty result carries the prefix,
		// generation 2 and type.
		return wrap("                            ");
	}
	
	private String wrap(String pseudonymPart) {
		return GeneratorFormat.wrap(drmlabel, prefix, String.valueOf(GENERATION), type, pseudonymPart);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Validation runs first, so the pattern is built only from a non-null, single-character
		// type.
		validateProperties();
		createValidPattern();
	}

	private void validateProperties() {
		try{
			Assert.state(( (prefix != null) && (prefix.length() == 2) ), "prefix should not be null and should be of length 2");
			Assert.state(( (type   != null) && (type.length() == 1) ),    "type should not be null and should be of length 1");
			Assert.state(( !StringUtils.isBlank(label) ),    "label should not be null nor empty");
		}catch(IllegalStateException e){
			// The error is logged and then rethrown, so bean initialization still fails.
			log.error("configuration: non valid values found: " + e.getMessage());
			throw e;
		}
	}
	
	private void createValidPattern() {
		// 2 chars prefix
		// generation specific
		// type specific
		// pseudonym (28 chars) -> if not computed: 28 spaces.
		final String pattern = "^.{2}"+String.valueOf(GENERATION)+this.type+".{28}|[ ]{28}$";
		this.validPattern = Pattern.compile(pattern);
		log.info("valid pattern 2nd generation pseudonyms: " + this.validPattern);
	}

}
