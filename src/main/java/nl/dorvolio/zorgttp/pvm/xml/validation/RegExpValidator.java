/*
 * The pattern string is compiled only in beforeFirstRecord. A pattern set after that takes effect
 * on the next run, and with no pattern every value passes.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

/**
 * Blank values are accepted; non-blank values must match the pattern
 * (or must not match it when inverse is set).
 */
public class RegExpValidator extends SingleValueValidator {
	protected String pattern;
	protected Pattern patternCompiled;
	protected boolean inverse = false;
	@Override
	public ValidationDescription beforeFirstRecord() {
		if (pattern != null) patternCompiled = Pattern.compile(pattern);
		return null;
	}
	@Override
	protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		if (isValueBlank(value)) return null;
		
		if (patternCompiled != null) {
			// matches() needs the whole value to match, so the pattern \d+ rejects "12a".
			Matcher matcher = patternCompiled.matcher(value);
			// Because == binds tighter than ^, this reads matches ^ (inverse == false). With
			// inverse false a non-matching value is an error, and with inverse true a matching
			// value is.
			if (matcher.matches() ^ inverse == false) return createError(value,sourceRef,additionalSourceRef);
		}
		
		return null;
	}
	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
