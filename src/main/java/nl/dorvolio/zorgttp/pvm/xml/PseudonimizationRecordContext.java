/*
 * Holds the labeled values of one record being pseudonymised, with provided, valid and invalidate
 * checks per label, optionally per scope. Alongside the generic label API, named accessors cover
 * fixed personal fields such as BSN, birthdate and name. It also carries source references, a
 * record type and a line ID, and can expose all values as a map.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public interface PseudonimizationRecordContext {
	
	/**
	 * The fixed labels share a "built-in:" prefix; TresText uses the same setValue/getValue pair
	 * with its own "tres:N" keys.
	 */
	public static final String BSN_LABEL            = "built-in:BSN";
	public static final String Birthdate_LABEL      = "built-in:dateOfBirth";
	public static final String Name_LABEL           = "built-in:name";
	public static final String Initials_LABEL       = "built-in:initials";
	public static final String Gender_LABEL         = "built-in:gender"; 
	public static final String Firstname_LABEL      = "built-in:firstName";
	public static final String StreetAddress_LABEL  = "built-in:street";
	public static final String City_LABEL           = "built-in:city";
	public static final String PostalCode_LABEL     = "built-in:postalCode";

	String getType();
	void setType(String type);
	
	String getValue(String label);
	void setValue(String label, String value);
	/**
	 * Validity can be asked per PseudonimizationScope or with the scope left out.
	 */
	boolean isValueValid(String label, PseudonimizationScope scope);
	boolean isValueValid(String label);
	boolean isValueProvided(String label);
	void invalidateValue(String label, PseudonimizationScope scope);
	void invalidateValue(String label);

	boolean isBSNValid(PseudonimizationScope scope);
	boolean isBSNProvided();
	String getBSN();
	void setBSN(String value);
	void invalidateBSN(PseudonimizationScope scope);
	
	boolean isBirthdateValid(PseudonimizationScope scope);
	boolean isBirthdateProvided();
	/**
	 * Declared to throw ParseException, so the date form comes from parsing the string value.
	 */
	Date getBirthdateAsDate() throws ParseException;
	String getBirthdate();
	void setBirthdate(String value);
	void invalidateBirthdate(PseudonimizationScope scope);
	
	boolean isInitialsValid(PseudonimizationScope scope);
	boolean isInitialsProvided();
	String getInitials();
	void setInitials(String value);
	void invalidateInitials(PseudonimizationScope scope);
	
	boolean isGenderValid(PseudonimizationScope scope);
	boolean isGenderProvided();
	String getGender();
	void setGender(String value);
	void invalidateGender(PseudonimizationScope scope);
	
	boolean isNameValid(PseudonimizationScope scope);
	boolean isNameProvided();
	String getName();
	void setName(String value);
	void invalidateName(PseudonimizationScope scope);
	
	boolean isFirstnameValid(PseudonimizationScope scope);
	boolean isFirstnameProvided();
	String getFirstname();
	void setFirstname(String value);
	void invalidateFirstname(PseudonimizationScope scope);
	
	void setSourceRef(String sourceRef);
	String getSourceRef();
	
	/**
	 * The setter takes a label name while the getter returns a reference string.
	 */
	void setAdditionalSourceRefLabel(String additionalSourceRefLabel);
	String getAdditionalSourceRef();
	
	String getPseudonymLineID();
	void setPseudonymLineID(String pseudonymLineID);
	
	Map<String, String> getLabeledValues();
	
}
