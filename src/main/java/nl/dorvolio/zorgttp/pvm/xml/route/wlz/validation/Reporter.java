package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

/**
 * Receives each issue keyed by the input file string the caller chooses.
 */
public interface Reporter {

    /**
     * Method called for every issue found in a input file.
     *
     * @param inputFile the input file
     * @param d the found issue as Diagnostic;
     */
    public void found(String inputFile, Diagnostic d);
}
