/*
 * Returns the birth date in a configurable text format under the fixed label
 * "built-in:dateOfBirth". getValue wraps the record context in an inner adapter and passes it to
 * GenericField.getValue. That method resolves the fixed label and asks the adapter for its value.
 * The adapter ignores the label and formats the wrapped context's birth date with the current
 * outFormat. Any failure gives an empty string. The manipulators then run on the result, and by
 * default there are none.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;

import org.apache.log4j.Logger;

/**
 * WARNING: the label is "dateOfBirth", but different output formats can be configured using the setOutFormatPattern-method
 */
public class BirthdateField extends GenericField {

	private static final Logger LOGGER = Logger.getLogger(BirthdateField.class);    
	/**
	 * Default output pattern; setOutFormatPattern replaces the whole formatter.
	 */
	private DateFormat outFormat = new SimpleDateFormat("yyyyMMdd");

	public BirthdateField() {
		// Calls super.setLabel because this class's own setLabel always throws.
		super.setLabel("built-in:dateOfBirth");
		//no manipulators by default
		super.setManipulators(new ArrayList<>());
	}
	
	public String getValue(final PseudonimizationRecordContext prc) {
		return super.getValue(new DateFormatterPseudonimizationRecordContext(prc));
	}
	
	/**
	 * Final and throwing, so neither configuration nor subclasses can point this field at another
	 * label.
	 */
	@Override
	public final void setLabel(final String label) {
		throw new IllegalAccessError("BirthdateField only accesses the... birthdatefield");
	}
	
	/**
	 * @param pattern date format pattern, default yyyyMMdd
	 */
	public void setOutFormatPattern(final String pattern){
		this.outFormat = new SimpleDateFormat(pattern);
	}
	
	/**
	 * Non-static inner class, so getValue reads outFormat at call time and sees pattern changes
	 * made after construction.
	 */
	private final class DateFormatterPseudonimizationRecordContext implements PseudonimizationRecordContext {
		private final PseudonimizationRecordContext prc;
		private DateFormatterPseudonimizationRecordContext(
				PseudonimizationRecordContext prc) {
			this.prc = prc;
		}
		/**
		 * The label only appears in log messages; the value always comes from the wrapped
		 * context's getBirthdateAsDate.
		 */
		public String getValue(String label) {
			try{
				//apply the dateFormat to the date returned by the PseudonimizationRecordContext
				return outFormat.format(prc.getBirthdateAsDate());
			}catch(ParseException e){
				return handleException(e,"Could not parse string as date for label: " + label);
			}catch (RuntimeException rte){
				return handleException(rte,"Error occurred while formatting date for label: " + label);
			}
		}
		/**
		 * Logs only at debug level and returns an empty string, so a bad or missing birth date
		 * never throws out of getValue.
		 */
		private String handleException(final Exception e, final String logMessage) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(logMessage, e);
			}
			return "";
		}
		
		/**
		 * GenericField.getValue only needs getValue from this adapter; every other member does
		 * nothing, returns null or returns false.
		 */
		public void setValue(String label, String value) {
		}
		public String getType() {
			return null;
		}
		public void setType(String type) {
		}
		public String getSourceRef() {
			return null;
		}
		public void setSourceRef(String sourceRef) {
		}
		public String getPseudonymLineID() {
			return null;
		}
		public void setPseudonymLineID(String id) {
		}
		public String getName() {
			return null;
		}
		public void setName(String name) {
		}
		public boolean isValueValid(String label, PseudonimizationScope scope) {
			return false;
		}
		public boolean isValueValid(String label) {
			return false;
		}
		public boolean isValueProvided(String label) {
			return false;
		}
		public boolean isNameValid(PseudonimizationScope scope) {
			return false;
		}
		public boolean isNameProvided() {
			return false;
		}
		public void invalidateValue(String label, PseudonimizationScope scope) {
		}
		public void invalidateValue(String label) {
		}
		public void invalidateName(PseudonimizationScope scope) {
		}
		public Map<String, String> getLabeledValues() {
			return null;
		}
		public String getInitials() {
			return null;
		}
		public void setInitials(String initials) {
		}
		public boolean isInitialsValid(PseudonimizationScope scope) {
			return false;
		}
		public boolean isInitialsProvided() {
			return false;
		}
		public void invalidateInitials(PseudonimizationScope scope) {
		}
		public String getGender() {
			return null;
		}
		public void setGender(String gender) {
		}
		public boolean isGenderValid(PseudonimizationScope scope) {
			return false;
		}
		public boolean isGenderProvided() {
			return false;
		}
		public void invalidateGender(PseudonimizationScope scope) {
		}
		public String getFirstname() {
			return null;
		}
		public void setFirstname(String firstname) {
		}
		public boolean isFirstnameValid(PseudonimizationScope scope) {
			return false;
		}
		public boolean isFirstnameProvided() {
			return false;
		}
		public void invalidateFirstname(PseudonimizationScope scope) {
		}
		public Date getBirthdateAsDate() throws ParseException {
			return null;
		}
		public String getBirthdate() {
			return null;
		}
		public void setBirthdate(String birthdate) {
		}
		public boolean isBirthdateValid(PseudonimizationScope scope) {
			return false;
		}
		public boolean isBirthdateProvided() {
			return false;
		}
		public void invalidateBirthdate(PseudonimizationScope scope) {
		}
		public String getBSN() {
			return null;
		}
		public void setBSN(String bsn) {
		}
		public boolean isBSNValid(PseudonimizationScope scope) {
			return false;
		}
		public boolean isBSNProvided() {
			return false;
		}
		public void invalidateBSN(PseudonimizationScope scope) {
		}
		public String getAdditionalSourceRef() {
			return null;
		}
		public void setAdditionalSourceRefLabel(
				String pseudonimisationAdditionalSourceRefLabel) {
		}
	}
}
