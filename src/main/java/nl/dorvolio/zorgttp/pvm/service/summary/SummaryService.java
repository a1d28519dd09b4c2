package nl.dorvolio.zorgttp.pvm.service.summary;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;

/**
 * Turns the validation and sending result codes of a run into text, through the keys
 * <code>summary.validation.&lt;code&gt;</code> and <code>summary.sending.&lt;code&gt;</code>.
 */
public class SummaryService {
	/**
	 * Must be set through setTranslator before either line is asked for, or the call fails on
	 * null.
	 */
	private ITranslator translator;

	public String getValidationResultLine(WizardState wizardState) {
		// The result is appended by string concatenation, so a null result looks up the key
		// summary.validation.null.
		return translator.getText("summary.validation." + wizardState.getValidationResult());
	}

	public String getSendingResultLine(WizardState wizardState) {
		return translator.getText("summary.sending." + wizardState.getSendingResult());
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
}
