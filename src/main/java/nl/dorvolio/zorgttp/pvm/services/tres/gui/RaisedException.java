/*
 * Wraps a Throwable as a response whose short text is its prefixed, shortened message and whose
 * tooltip shows the class name and message.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

/** Response describing an exception that was raised */
public class RaisedException extends TresResponse {

    private Throwable thrown;

    public RaisedException(Throwable e) {
        super();
        // leave room for the "Exception: " prefix
        shortLength -= 11;
        this.thrown = e;
    }

    @Override
    String asShortText() {

        return "Exception: " + abbreviate(thrown.getMessage());
    }

    @Override
    String asToolTipText() {

        String fmt = getText("tab.tres.exception.response.tooltip", "%s: %s");

        return String.format(fmt, thrown.getClass().getSimpleName(), thrown.getMessage(),
                thrown.getLocalizedMessage());
    }

}
