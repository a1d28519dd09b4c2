/*
 * Builds a pseudonym from name, birth date, gender and initials. generate reads the four values
 * into instance fields, which areValuesValid then checks, so the fields must be set first and are
 * overwritten on every call. If all four are non-empty and the initials are not blank, it joins a
 * trimmed, upper-cased name cut to a fixed width, the birth date, a normalized gender code, the
 * first initial and padding, takes an MD5 hash cut to 28 characters, and wraps it. Otherwise it
 * wraps 28 spaces.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DisCharacterNormalizerImpl;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.AbstractStandardGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;

/**
 * Pseudonimization generator requiring:
 * Naam (Relevante tekens), Geboortedatum, Geslacht, Voorletters.
 * 
 *
 */
public class DisGeneratorNGGV extends AbstractStandardGenerator implements PseudonymGenerator  {
        
	protected int relevantNameCharacters = 8;
	/**
	 * Number of padding spaces added at the end of the hash input.
	 */
	protected int paddingSuffixLength = 10;


	private FieldSelector nameFieldSelector;
	private String birthDateField;
	private String genderField;
	private String initialsField;

	/**
	 * Per-call state filled by generate and read by areValuesValid.
	 */
	private String nameValue;
	private String birthDateValue;
	private String genderValue;
	private String initialsValue;

	public String generate(PseudonimizationRecordContext pc){
		nameValue = pc.getValue(nameFieldSelector.getField(pc));
		birthDateValue = pc.getValue(birthDateField);
		genderValue = pc.getValue(genderField);
		initialsValue = pc.getValue(initialsField);
		if (areValuesValid() && !initialsValue.trim().isEmpty()) {
				// Each valid record installs a new DIS character normalizer before any formula
				// runs.
				formulas.setCharacterNormalizer(new DisCharacterNormalizerImpl());
				String     cGender = normalizeGender(genderValue);
				String       cName = formulas.allTrim(formulas.upper(nameValue));
				String   cInitials = formulas.allTrim(formulas.upper(initialsValue)).substring(0, 1);
				String  cBirthDate = birthDateValue;
				String     cExtra  = formulas.space(paddingSuffixLength);

				// The gender is normalized first because normalizeName takes it as an argument.
				cName = formulas.lJust(formulas.normalizeName(cName, cGender), relevantNameCharacters); // only the relevant name characters are used
			// Order of parts is name, birth date, gender, initial, padding; changing it changes
			// every pseudonym.
			String basis = cName + cBirthDate + cGender + cInitials + cExtra;
				return wrap(formulas.left(formulas.md5(basis), 28));
		}else{
			// A blank pseudonym of the same width as a hashed one.
			return wrap(formulas.space(28));
		}
	}

	private boolean areValuesValid() {
		boolean allValid = nameValue != null && !nameValue.isEmpty();
		allValid = allValid && birthDateValue != null && !birthDateValue.isEmpty();
		allValid = allValid && genderValue != null && !genderValue.isEmpty();
		allValid = allValid && initialsValue != null && !initialsValue.isEmpty();
		return allValid;
	}
	
	/**
	 * Uses a substring test, so "1", "m", "M" and also "mM" give "1"; "2", "v", "V", "F" and pairs
	 * such as "vV" give "2"; anything else, for example "U", passes through unchanged.
	 */
	public String normalizeGender(String gender){
		if("1mM".contains(gender)){
			return "1";
		}else if("2vVF".contains(gender)){
			return "2";
		}else{
			return gender;
		}
	}

	public void setNameFieldSelector(FieldSelector nameFieldSelector) {
		this.nameFieldSelector = nameFieldSelector;
	}

	public void setBirthDateField(String birthDateField) {
		this.birthDateField = birthDateField;
	}

	public void setGenderField(String genderField) {
		this.genderField = genderField;
	}

	public void setInitialsField(String initialsField) {
		this.initialsField = initialsField;
	}

	public String getBirthDateField() {
		return birthDateField;
	}

	/**
	 * Default is 8.
	 */
	public void setRelevantNameCharacters(int relevantNameCharacters) {
		this.relevantNameCharacters = relevantNameCharacters;
	}
}
