/*
 * Builds a fallback pseudonym from postcode, birth date and gender. generate can first return null
 * when onlyIfProvided is on and none of the three fields is provided. Otherwise it reads the three
 * values. If none is null, it hashes the upper-cased postcode, the birth date, the gender and
 * padding with MD5, cuts the result to 28 characters and wraps it. Any null value gives a wrapped
 * 28-space pseudonym instead. Setting a scope always throws.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.AbstractStandardGenerator;

import org.springframework.beans.factory.annotation.Required;

/**
 * DIS variant of backup pseudonymgenerator, requiring: Postcode, Geboortedatum, Geslacht.
 *
 */
public class DisGeneratorOS1C extends AbstractStandardGenerator implements PseudonymGenerator  {
    
	/**
	 * Number of padding spaces at the end of the hash input.
	 */
	protected int paddingSuffixLength = 10;

	private String postcodeField;
	private String birthDateField;
	private String genderField;

	public DisGeneratorOS1C() {
		onlyIfProvided = false;
	}
	
	@Override
	public String generate(PseudonimizationRecordContext pseudonimizationContext) {

		//no generation if none of postcode, gender and birth date is provided
		if(onlyIfProvided && !areAnyValuesProvided(pseudonimizationContext)){
			return null;
		}

		String postcodeValue = pseudonimizationContext.getValue(postcodeField);
		String birthDateValue = pseudonimizationContext.getValue(birthDateField);
		String genderValue = pseudonimizationContext.getValue(genderField);

		// Only null is rejected; empty strings are still hashed.
		if(areValuesValid(postcodeValue, birthDateValue, genderValue)) {
			return generatePseudonym(postcodeValue, birthDateValue, genderValue);
		} else {
			return wrap(formulas.space(28));
		}
	}

	private boolean areValuesValid(String postcodeValue, String birthDateValue, String genderValue) {
		return postcodeValue != null && birthDateValue != null && genderValue != null;
	}
	
	private String generatePseudonym(String postcodeValue, String birthDateValue, String genderValue) {
		String     cPostcode = formulas.upper(postcodeValue);
		String   cBirthDate = birthDateValue;
		String      cGender = genderValue;
		String      cExtra  = formulas.space(paddingSuffixLength);

		// Unlike the NGGV generator, gender is used exactly as given, with no normalization.
		String basis = cPostcode + cBirthDate + cGender + cExtra;
		return wrap(formulas.left(formulas.md5(basis), 28));
	}

	private boolean areAnyValuesProvided( PseudonimizationRecordContext pseudonimizationContext) {
		if(pseudonimizationContext.isValueProvided(postcodeField)
				|| pseudonimizationContext.isValueProvided(genderField)
				|| pseudonimizationContext.isValueProvided(birthDateField)){
			return true;
		}
		return false;
	}

	/**
	 * These three setters are marked for Spring's required-property check.
	 */
	@Required
	public void setBirthDateField(String birthDateField) {
		this.birthDateField = birthDateField;
	}

	@Required
	public void setGenderField(String genderField) {
		this.genderField = genderField;
	}

	@Required
	public void setPostcodeField(String postcodeField) {
		this.postcodeField = postcodeField;
	}

	/** Setting a scope is not supported by this generator.
	 */
	@Override
	public void setScope(PseudonimizationScope scope) {
		throw new UnsupportedOperationException("Not Supported");
	}

}
