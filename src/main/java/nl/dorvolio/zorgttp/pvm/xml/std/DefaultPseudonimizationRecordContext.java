/*
 * Holds one record's values for pseudonymisation as a map from label to text, plus a separate map
 * per scope of the labels marked invalid. The named accessors for BSN, birth date, gender,
 * initials, first name and name are thin wrappers. Each one reads, writes, tests or invalidates a
 * fixed "built-in:" label through the generic label methods, so a value set by label and one set
 * through its accessor are the same entry. A label counts as valid until invalidateValue marks it
 * false for a scope, and a flag in one scope has no effect on another. Birth dates are kept as
 * text and parsed on demand with a configurable pattern and leniency.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;

public class DefaultPseudonimizationRecordContext implements PseudonimizationRecordContext {
	public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";
	private String sourceRef;
	private String lineID;
	/**
	 * Holds the same text as DEFAULT_DATE_FORMAT at first; setBirthDatePattern replaces it, and
	 * getBirthdateAsDate reads it anew on every call.
	 */
	private String birthDatePattern = "yyyyMMdd";
	private boolean lenientDateParsing = false;
	private String type;
	private String additionalValidationDetailField;
	/**
	 * Maps each label to its raw value; a label set to null is still a key, so isValueProvided
	 * reports it as provided while getValue returns null.
	 */
	protected Map<String, String> labeledValues = new HashMap<String, String>();
	/**
	 * Maps each scope to a map of label to validity flag; this class only ever stores false, so a
	 * missing entry means valid.
	 */
	protected Map<PseudonimizationScope, Map<String, Boolean>> valid = new HashMap<PseudonimizationScope, Map<String, Boolean>>();

    public DefaultPseudonimizationRecordContext() {
    	// The default scope gets its map up front, so the one-argument invalidateValue and
    	// isValueValid never have to create it.
    	valid.put(PseudonimizationScope.DEFAULT_SCOPE, new HashMap<String, Boolean>());
    }
    public String getValue(String label) { return labeledValues.get(label); }
    public void setValue(String label, String value) {
    	labeledValues.put(label, value);
    }
    public boolean isValueValid(String label, PseudonimizationScope scope) {
    	// Any of three cases gives true: the scope has no map, the label has no flag, or the flag
    	// is true; after invalidateValue("built-in:BSN", s), scope s finds false while the same
    	// label stays valid in every other scope.
    	return valid.get(scope)==null || valid.get(scope).get(label) == null || valid.get(scope).get(label);
    }
    public boolean isValueValid(String label) {
    	return isValueValid(label, PseudonimizationScope.DEFAULT_SCOPE);
    }
    public boolean isValueProvided(String label) {
    	return labeledValues.containsKey(label);
    }
    public void invalidateValue(String label, PseudonimizationScope scope) {
    	// The scope map is created on first use; the check is repeated inside the lock because
    	// another caller may have created it between the first check and taking the lock.
    	if (!valid.containsKey(scope)) {
	    	synchronized(valid) {
		    	if (!valid.containsKey(scope)) {
		    		valid.put(scope, new HashMap<String, Boolean>());
		    	}
	    	}
    	}
    	// Flags are only ever set to false; nothing in this class turns a label back to valid.
    	valid.get(scope).put(label, false);
    }
    public boolean isBSNValid(PseudonimizationScope scope) {
    	return isValueValid("built-in:BSN", scope);
    }
    public boolean isBSNProvided() {
    	return isValueProvided("built-in:BSN");
    }
	public String getBSN() {
		return getValue("built-in:BSN");
	}
	public void setBSN(String bsn) {
		setValue("built-in:BSN", bsn);
	}
	public String getSourceRef() {
		return sourceRef;
	}
	public void setSourceRef(String ref) {
		sourceRef = ref;
	}
	public void setPseudonymLineID(String id) {
		lineID = id;
	}
	public String getPseudonymLineID() {
		return lineID;
	}
	public String getBirthdate() {
		return getValue("built-in:dateOfBirth");
	}
	public Date getBirthdateAsDate() throws ParseException {
		// A new formatter is built on each call from the current pattern; with leniency off, a day
		// 31 in a 30-day month throws ParseException instead of rolling over into the next month.
		SimpleDateFormat fmt = new SimpleDateFormat(birthDatePattern);
		fmt.setLenient(lenientDateParsing);
		// DateFormat.parse(String) reads from the start of the text and does not require all of it
		// to be consumed, so trailing characters after a matching date are ignored.
		return fmt.parse(getBirthdate());
	}
	public String getType() {
		return type;
	}
	public void invalidateBirthdate(PseudonimizationScope scope) {
		invalidateValue("built-in:dateOfBirth", scope);
	}
	public void invalidateBSN(PseudonimizationScope scope) {
		invalidateValue("built-in:BSN", scope);
	}
	public boolean isBirthdateValid(PseudonimizationScope scope) {
		return isValueValid("built-in:dateOfBirth", scope);
	}
	public boolean isBirthdateProvided() {
		return isValueProvided("built-in:dateOfBirth");
	}
	public void setBirthdate(String birthDate) {
		setValue("built-in:dateOfBirth", birthDate);
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setBirthDatePattern(String birthDatePattern) {
		this.birthDatePattern = birthDatePattern;
	}
	public String getGender() {
		return getValue("built-in:gender");
	}
	public String getInitials() {
		return getValue("built-in:initials");
	}
	public void invalidateGender(PseudonimizationScope scope) {
		invalidateValue("built-in:gender", scope);
	}
	public void invalidateInitials(PseudonimizationScope scope) {
		invalidateValue("built-in:initials", scope);
	}
	public boolean isGenderProvided() {
		return isValueProvided("built-in:gender");
	}
	public boolean isGenderValid(PseudonimizationScope scope) {
		return isValueValid("built-in:gender", scope);
	}
	public boolean isInitialsProvided() {
		return isValueProvided("built-in:initials");
	}
	public boolean isInitialsValid(PseudonimizationScope scope) {
		return isValueValid("built-in:initials", scope);
	}
	public void setGender(String gender) {
		setValue("built-in:gender", gender);
	}
	public void setInitials(String initials) {
		setValue("built-in:initials", initials);
	}
	public String getFirstname() {
		return getValue("built-in:firstName");
	}
	public void invalidateFirstname(PseudonimizationScope scope) {
		invalidateValue("built-in:firstName", scope);
	}
	public boolean isFirstnameProvided() {
		return isValueProvided("built-in:firstName");
	}
	public boolean isFirstnameValid(PseudonimizationScope scope) {
		return isValueValid("built-in:firstName", scope);
	}
	public void setFirstname(String firstname) {
		setValue("built-in:firstName", firstname);
	}
	public void invalidateName(PseudonimizationScope scope) {
		invalidateValue("built-in:name", scope);
	}
	public boolean isNameProvided() {
		return isValueProvided("built-in:name");
	}
	public boolean isNameValid(PseudonimizationScope scope) {
		return isValueValid("built-in:name", scope);
	}
	public void setName(String name) {
		setValue("built-in:name", name);
	}
	public String getName() {
		return getValue("built-in:name");
	}
	/**
	 * Shortcut for the default scope, the counterpart of the one-argument isValueValid.
	 */
	public void invalidateValue(String label) {
		invalidateValue(label, PseudonimizationScope.DEFAULT_SCOPE);
	}
	public void setLenientDateParsing(boolean lenientDateParsing) {
		this.lenientDateParsing = lenientDateParsing;
	}
	public boolean isLenientDateParsing() {
		return lenientDateParsing;
	}
	/**
	 * Returns the field itself, so a change made through this map is seen by every accessor of
	 * this context.
	 */
	public Map<String, String> getLabeledValues() {
		return labeledValues;
	}
	/**
	 * Stores a label rather than a value; getAdditionalSourceRef looks that label up among the
	 * labeled values each time it is called.
	 */
	public void setAdditionalSourceRefLabel(String additionalValidationDetailField) {
		this.additionalValidationDetailField = additionalValidationDetailField;
	}
	public String getAdditionalSourceRef() {
		// While no label has been set the lookup key is null, which HashMap accepts; it finds a
		// value only if one was stored under a null label.
		return getValue(additionalValidationDetailField);
	}
}
