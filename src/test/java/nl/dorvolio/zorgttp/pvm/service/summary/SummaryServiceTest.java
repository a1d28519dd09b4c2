package nl.dorvolio.zorgttp.pvm.service.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;

import org.junit.Test;

public class SummaryServiceTest {

	@Test
	public void everyResultCodeHasItsOwnTranslatedLine() {
		Translator translator = new Translator();
		SummaryService service = new SummaryService();
		service.setTranslator(translator);
		WizardState state = new WizardState();

		Set<String> lines = new HashSet<String>();
		for (int code = 0; code <= 4; code++) {
			state.setValidationResult(code);
			assertTrue(translator.isTranslationAvailable("summary.validation." + code));
			lines.add(service.getValidationResultLine(state));
		}
		assertEquals(5, lines.size());

		lines.clear();
		for (int code = 0; code <= 6; code++) {
			state.setSendingResult(code);
			assertTrue(translator.isTranslationAvailable("summary.sending." + code));
			lines.add(service.getSendingResultLine(state));
		}
		assertEquals(7, lines.size());
		state.setSendingResult(5);
		assertEquals(translator.getText("summary.sending.5"), service.getSendingResultLine(state));
	}
}
