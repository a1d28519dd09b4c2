/*
 * Checks that all values matching the pseudonym pattern share one two-character domain prefix.
 * With no expected domain configured, the first matching value fixes the domain and is itself
 * accepted. From then on, each matching value with a different prefix is an error. Values that do
 * not match the pattern are never reported and never set the domain. The harvested domain stays in
 * the instance, so reusing it for a later file keeps the earlier domain.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verifies that only one domain per data file is used.
 * When the expectedDomain is not initiated, it uses the first
 * domain encountered.
 *
 */
public class SingleDomainValidator extends SingleValueValidator {

	private static Log log = LogFactory.getLog(SingleDomainValidator.class);
	private String expectedDomain = null;
	/**
	 * Matches exactly 32 characters with '2' in the third position. Group 1 holds the first two
	 * characters, which are the domain.
	 */
	private Pattern pseudonymPattern = Pattern.compile("(..)2..{28}");

	@Override
	protected ValidationDescription validateValue(String value,
			String sourceRef, String additionalSourceRef) {
		if (expectedDomain != null) 
		     return matchesExpectedDomain(value,sourceRef,additionalSourceRef);
		// Harvesting happens only while no domain is known, so the value that sets it is never
		// checked.
		harvestDomain(value);
		return null;
	}

	private ValidationDescription matchesExpectedDomain(String value,
			String sourceRef, String additionalSourceRef) {
		Matcher m = pseudonymPattern.matcher(value);
		if (m.matches()) {
			String domain = extractDomain(m);
			if (!expectedDomain.equals(domain)) {
				log.debug("Domain is '" + domain + "', expecting '" + expectedDomain + "'" );
				return createError(value,sourceRef,additionalSourceRef);
			}
		}
		return null;
	}

	private String extractDomain(Matcher m) {
		return m.group(1);
	}

	private void harvestDomain(String value) {
		Matcher m = pseudonymPattern.matcher(value);
		if (m.matches()) {
			expectedDomain = this.extractDomain(m);
			log.debug("Domain now set to '" + expectedDomain + "'" );
		}
	}

	public void setExpectedDomain(String expectedDomain) {
		this.expectedDomain = expectedDomain;
	}

}
