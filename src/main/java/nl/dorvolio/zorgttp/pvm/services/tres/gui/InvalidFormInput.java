/*
 * Reports a form field that failed validation by keeping the component and an error key. The key
 * selects the localized short text and tooltip, and the raw key also serves as the fallback short
 * text.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import javax.swing.JComponent;

/**
 * Class for indicating that the user input is not complete or not valid
 */
public class InvalidFormInput extends TresResponse {

    JComponent input;
    String message;

    public InvalidFormInput(JComponent comp, String error) {
        input = comp;
        message = error;
    }

    @Override
    String asShortText() {
        return abbreviate(getText("tab.tres.invalidFormInput." + message, message));
    }

    public JComponent getOffendingComponent() {
        return input;
    }

    @Override
    String asToolTipText() {
        // The generic tooltip is the default for the key-specific one, and the format receives the
        // error key first and the component's name second.
        String fmt = getText("tab.tres.invalidFormInput.response.tooltip", null);
        fmt = getText("tab.tres.invalidFormInput." + message + ".response.tooltip", fmt);
        return String.format(fmt, message, input.getName());
    }
}
