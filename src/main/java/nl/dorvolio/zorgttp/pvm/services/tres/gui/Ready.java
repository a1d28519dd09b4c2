package nl.dorvolio.zorgttp.pvm.services.tres.gui;

/** Response indicating that everything is ok */
public class Ready extends TresResponse {

    @Override
    String asShortText() {
        return "Ok";
    }

    @Override
    String asToolTipText() {
        // The ready state has no tooltip text.
        return null;
    }

}
