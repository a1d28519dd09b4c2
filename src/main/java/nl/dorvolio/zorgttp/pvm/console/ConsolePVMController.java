package nl.dorvolio.zorgttp.pvm.console;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;

/**
 * The display of a run from the command line: sends without asking, prints the progress messages
 * to stdout and technical errors to stderr.
 */
public class ConsolePVMController implements DisplayController, PropertyChangeListener {

	@Override
	public boolean confirmSend(ProcessingResult result) {
		// Never asks: a console run always sends.
		return true;
	}

	@Override
	public int getExitCodeOnAbort() {
		return 0;
	}

	@Override
	public void showTechError(String message, String cause) {
		System.err.println("Technical error: " + message + " (" + cause + ")");
	}

	/**
	 * Prints each new progress message.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Progress and other events are ignored; only non-null messages are printed.
		if ("message".equals(event.getPropertyName()) && event.getNewValue() != null) {
			System.out.println(event.getNewValue());
		}
	}
}
