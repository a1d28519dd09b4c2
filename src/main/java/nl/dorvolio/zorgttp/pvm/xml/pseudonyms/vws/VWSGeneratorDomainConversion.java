/*
 * Validates VWS pseudonyms and supplies the empty one. Both values are built in afterPropertiesSet
 * from prefix, type and drmlabel, so these must be set before either method is used.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.vws;

import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.BaseGeneratorDomainConversion;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.GeneratorFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;

public class VWSGeneratorDomainConversion extends BaseGeneratorDomainConversion implements InitializingBean {

	private static final String PD_TYPE = "P";
	private String emptyPseudonym;
	private Pattern pattern;

	@Override
	protected boolean isValidValue(String value) {
		return pattern.matcher(value).matches();
	}

	@Override
	protected String generateEmptyPseudonym() {
		return emptyPseudonym;
	}
	
	public void afterPropertiesSet() throws Exception {
	    this.emptyPseudonym = GeneratorFormat.wrap(
		    drmlabel,
		    String.format("%s-%s-%s-1%s", prefix, VWSGeneratorDomainConversion.PD_TYPE, type, StringUtils.repeat('-', 43))
		);
	    // Accepts 1 to 64 letters, then -P-type-, then either 1 or 2 followed by 43 dashes, or 42
	    // base64 characters ending in ==.
	    this.pattern = Pattern.compile(String.format("\\p{Alpha}{1,64}-%s-%s-(([12]-{43})|([\\p{Alpha}\\p{Digit}+/]{42}==))", VWSGeneratorDomainConversion.PD_TYPE, type));
	}
	
}
