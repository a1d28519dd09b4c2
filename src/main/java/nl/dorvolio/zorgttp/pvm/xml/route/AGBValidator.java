package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractConditionalValidator;

/**
 * validator to check if AGB provided in file matches files name
 *
 */
public class AGBValidator extends AbstractConditionalValidator implements ValidationDescriptionFactory {
	/** factory to call. */
	protected ValidationDescriptionFactory factory = this;
	/** label of AGB field in Record. */
	private String praktijkAGBLabel = "praktijkAGB";
	/** wizard state holding filename. */
	private WizardState wizardState = null;
	/** AGB extraced from filename selected in file-choose wizard. */
	private String AGBfromFilename = null;
	/** pattern for a valid filename. */
	private String validFilenamePattern = "(?i).*fysio_\\d+.*\\.xml";
	/** pattern for extracting the AGB code. */
	private String extractionPattern = "(?i).*fysio_(\\d+)[^\\d].*";
	/** error code. */
	private int code;
	/** field to use in error message. */
	private String field;
	/** fatal in case of problem.*/
	private boolean fatal;
	/** {@inheritDoc} */
	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		// Records without a praktijkAGB value are not checked; null means the record passed.
		if (pc.isValueProvided(praktijkAGBLabel)) {
			String agb = getAGBfromFilename();
			// No AGB could be read: there is no wizard state, no selected file, or the name does
			// not match validFilenamePattern. The message then shows the file name or null.
			if (agb == null) {
				return factory.create(code, field, "Invalid filename: " + (wizardState == null || wizardState.getSelectedFile() == null ? null : wizardState.getSelectedFile().getName()), pc.getValue(praktijkAGBLabel), pc.getSourceRef(), fatal, null);
			}
			// The record value is trimmed and compared ignoring case, so " 12345678 " matches the
			// AGB taken from fysio_12345678_a.xml.
			if (!pc.getValue(praktijkAGBLabel).trim().equalsIgnoreCase(agb)) {
				return factory.create(code, field, "AGB mismatch, expected: " + getAGBfromFilename(), pc.getValue(praktijkAGBLabel), pc.getSourceRef(), fatal, null);
			}
		}
		return null;
	}
	/**
	 * get AGB from filename of file selected in wizard.
	 * @return agb extracted
	 */
	protected String getAGBfromFilename() {
		// Only a found AGB is kept. A null result is recomputed on every call, while a found one
		// stays in use even if the wizard selection changes later.
		if (AGBfromFilename == null) {
			AGBfromFilename = wizardAGB();
		}
		return AGBfromFilename;
	}
	/**
	 * get AGB from filename from file-chooser wizard.
	 * @return the AGB extracted from filename selection in wizard
	 */
	private String wizardAGB() {
		if (wizardState != null) {
			File f = wizardState.getSelectedFile();
			if (f != null && f.getName().matches(validFilenamePattern)) {
				return convertToAGB(f.getName());
			}
		}
		return null;
	}
	/**
	 * convert filename to AGB.
	 * @param name the name of the file
	 * @return the AGB extracted from the filename
	 *
	 */
	protected String convertToAGB(final String name) {
		// The first group replaces the whole name, so fysio_12345678_a.xml gives 12345678. With
		// the default patterns a non-digit always follows the digits, because a valid name ends in
		// .xml. If the extraction pattern does not match, the name comes back unchanged.
		return name.replaceAll(extractionPattern, "$1");
	}
	/** {@inheritDoc} */
	@Override
	public void setValidationDescriptionFactory(final ValidationDescriptionFactory factory) {
		this.factory = factory;
	}
	/**
	 * set the label of field with AGB in the output record.
	 * @param praktijkAGBLabel the label of the AGB as set in the list of classification fields
	 */
	public void setPraktijkAGBLabel(final String praktijkAGBLabel) {
		this.praktijkAGBLabel = praktijkAGBLabel;
	}
	/** {@inheritDoc} */
	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}
	/** {@inheritDoc} */
	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}
	/**
	 * set the wizardState where the filename of the file is stored.
	 * @param wizardState the wizard to query for selected filename on GUI
	 */
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}
	/** {@inheritDoc} */
	@Override
	public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef, boolean fatal, String additionalSourceRef) {
		return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
	}
	/**
	 * set the pattern that valid filenames must comply with.
	 * @param validFilenamePattern the pattern valid filenames must comply with
	 */
	public void setValidFilenamePattern(String validFilenamePattern) {
		this.validFilenamePattern = validFilenamePattern;
	}
	/**
	 * set the pattern to extract the AGB from the filename.
	 * @param extractionPattern the pattern (using one group) to extract the AGB from filename
	 */
	public void setExtractionPattern(String extractionPattern) {
		this.extractionPattern = extractionPattern;
	}
	/**
	 * set the code to separate and recognize this problem.
	 * @param code numeric error code
	 */
	public void setCode(int code) {
		this.code = code;
	}
	/**
	 * set the field to be placed in the error message.
	 * @param field the field reported in the error message
	 */
	public void setField(String field) {
		this.field = field;
	}
	/**
	 * if the value be fatal or not.
	 * @param fatal value is fatal or not fatal
	 */
	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}
}
