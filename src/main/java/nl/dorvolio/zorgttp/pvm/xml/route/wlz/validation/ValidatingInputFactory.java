/*
 * Checks an input file with an XSLT style sheet before handing it to another input factory, which
 * then builds the event reader. createXMLEventReader shows a progress message, runs the check,
 * shows a done message and then calls the delegate on the same file. validate builds a fresh
 * XSLTCheck from the configured root, optional entry style sheet and optional transformer factory.
 * The check sends each finding to the Reporter, and a failed check becomes one PVM001 diagnostic,
 * so a validation problem never stops reading. The delegate and reporter are used without a null
 * check, so both must be set first.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.io.File;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.TransformerFactory;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

/**
 * <p>This implementation will inspect the input, report
 * the issues found and then delegate to another implementation.
 * </p>
 */
public class ValidatingInputFactory implements ZorgTTPXMLInputFactory {

    /**
     * Translation keys for the two progress messages; they are looked up only when a translator is
     * set, otherwise the fixed English text is shown.
     */
    public static final String KEY_VALIDATING = "pvm.iWlz.validating";
    public static final String KEY_DONE = "pvm.iWlz.done";
    private ZorgTTPXMLInputFactory delegate;
    private Reporter reportTo;
    private String xsltRoot;
    /**
     * While null, XSLTCheck keeps its own default style sheet name, resolved against xsltRoot.
     */
    private String entryXslt = null;
    private ITranslator translator;
    private TransformerFactory transformerFactory = null;


    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    public void setDelegate(ZorgTTPXMLInputFactory delegate) {
        this.delegate = delegate;
    }

    public void setReportTo(Reporter reportTo) {
        this.reportTo = reportTo;
    }

    public void setXsltRoot(String xsltRoot) {
        this.xsltRoot = xsltRoot;
    }

    @Override
    public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
        startValidating(tracker);

        validate(input, tracker, reportTo);

        signalDone(tracker);

        // The number of issues found is not used here; the delegate reads the file whatever the
        // check reported.
        return delegate.createXMLEventReader(input, tracker);
    }

    /**
     * Returns the number of diagnostics reported by the check. On any exception it reports exactly
     * one diagnostic and returns 1. That diagnostic is keyed by the file's path, whereas XSLTCheck
     * keys its findings by the bare file name.
     */
    protected int validate(File input, ProgressTracker tracker, Reporter reportTo) throws Exception {

        XSLTCheck inputChecker = createInputChecker();

        try {
            return inputChecker.apply(input, reportTo);
        } catch (Exception e) {
            reportTo.found(input.getPath(), asDiagnostic(e));
            return 1;
        }
    }


    /**
     * A new checker per call, so no transformer or settings state is shared between input files.
     */
    protected XSLTCheck createInputChecker() {
        XSLTCheck inputChecker = new XSLTCheck();
        inputChecker.setRoot(xsltRoot);

        if (entryXslt != null) {
            inputChecker.setXsltFile(entryXslt);
        }
        if (transformerFactory != null) {
            inputChecker.setTransformerFactory(transformerFactory);
        }
        return inputChecker;

    }

    private Diagnostic asDiagnostic(Exception e) {
        Diagnostic diag = new Diagnostic();
        diag.setCode("PVM001");
        diag.setDetails("XSLT validation check not completed due to " + e.toString());
        return diag;
    }

    private void startValidating(ProgressTracker tracker) {
        if (tracker == null) {
            return;
        }
        // Marked non-deterministic because the XSLT check gives no progress steps.
        tracker.setDeterministic(false);
        tracker.setMessage(message(KEY_VALIDATING, "Validating..."));
    }

    private void signalDone(ProgressTracker tracker) {
        if (tracker == null) {
            return;
        }
        tracker.setMessage(message(KEY_DONE, "Validation complete."));
    }

    private String message(String key, String defaultText) {
        if (translator == null) {
            return defaultText;
        }
        // With a translator, defaultText is ignored and the key's translation is returned.
        return translator.getText(key);
    }

    /**
     * Set the Entry XSLT hooked up to this Factory.
     *
     * <p>Note that the XSLT is resolved relative to the XSLT root.</p>
     *
     * @param xsltFile is the file with an XSLT style sheet.
     */
    public void setEntryXslt(String xsltFile) {
        this.entryXslt = xsltFile;
    }

    public void setTransformerFactory(TransformerFactory transformerFactory) {
        this.transformerFactory = transformerFactory;

    }
}
