package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

/**
 * Abstract base class for {@link Validator} implementation that do not
 * need information on all fields of a record at once.
 *
 */
public abstract class SingleValueValidator extends AbstractConditionalValidator {

	/**
	 * Builds plain ValidationDescriptions. It can be replaced with
	 * setValidationDescriptionFactory.
	 */
	private static final ValidationDescriptionFactory DEFAULT_FACTORY = new ValidationDescriptionFactory() {
		public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef, boolean fatal, String additionalSourceRef) {
			return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
		}
	};

	protected String label;
	protected int code;
	protected String fieldName;
	protected String errorMessage;
	protected boolean fatal;
	protected boolean validateAlways = true;
	protected FieldCompare fieldCompare;
	protected ValidationDescriptionFactory factory = DEFAULT_FACTORY;

	/**
	 * Should parse the value from the {@link PseudonimizationRecordContext}
	 * according to the implementing class and return the result of that
	 * validation as a description of what if anything is wrong.
	 * 
	 * @param value
	 *            currently being validated.
	 * @param sourceRef
	 * @param additionalSourceRef
	 * @return a {@link ValidationDescription} or <code>null</code> when no
	 *         problems found.
	 */
	protected abstract ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef);

	/**
	 * Any guard that fails yields null, meaning no finding. A finding marks the value invalid in
	 * the context, so validators with validateAlways off skip it later.
	 */
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		
		if (fieldCompare != null && !fieldCompare.compare(pc)) {
			return null;
		}
		if (!apply(pc.getType())) {
			return null;
		}
		// Absent values are never validated. Provided but blank values do reach validateValue.
		if (!pc.isValueProvided(label)) {
			return null;
		}
		if (!validationNeeded(pc)) {
			return null;
		}
		
		// The source references are passed through so a finding can point back to the input
		// record.
		ValidationDescription result = validateValue(pc.getValue(label), pc.getSourceRef(), pc.getAdditionalSourceRef());
		if (result != null)
			invalidateValue(pc,label);
		return result;
	}

	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	public ValidationDescription afterLastRecord() {
		return null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Null, empty and whitespace-only values count as blank.
	 */
	protected boolean isValueBlank(String value) {
		if (value == null)
			return true;
		return value.trim().isEmpty();
	}

	protected boolean validationNeeded(PseudonimizationRecordContext pc) {
		// With validateAlways on (the default), this runs even on a value already marked invalid.
		// Otherwise validity is checked, within scope when one is set.
		if (scope == null)
			return validateAlways || pc.isValueValid(label);
		else
			return validateAlways || pc.isValueValid(label, scope);
	}

	protected ValidationDescription createError(String value, String sourceRef, String additionalSourceRef) {
		return factory.create(code, fieldName, errorMessage, value, sourceRef, fatal, additionalSourceRef);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": " + label + ", " + code; 
	}

	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	public void setValidateAlways(boolean validateAlways) {
		this.validateAlways = validateAlways;
	}

	public void setFieldCompare(FieldCompare fieldCompare) {
		this.fieldCompare = fieldCompare;
	}

}
