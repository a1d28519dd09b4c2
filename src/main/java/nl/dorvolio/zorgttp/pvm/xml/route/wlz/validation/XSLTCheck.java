package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.DOMBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.w3c.dom.Document;

/**
 * Runs a stylesheet over the input; every Fout element in its output becomes one Diagnostic.
 */
class XSLTCheck   {

    private static Log LOG = LogFactory.getLog(XSLTCheck.class);
    private static final String DIAG_CODE_TAG = "Code";
    private static final String DIAG_RETURNCODE_TAG = "Retourcode";
    private static final String DIAG_LOCATION_TAG = "Locatie";
    private static final String DIAG_DETAIL_TAG = "Details";
    private String root;
    /**
     * Default entry stylesheet, resolved against root.
     */
    private String xsltFile = "AW317.xsl";
    private TransformerFactory transformerFactory;


    public XSLTCheck() {
    }

    public void setRoot(String root) {
        this.root = root;
    }


    /**
     * Transform the input document to a diagnostic DOM document
     * using the XSLT known to this instance and report its findings.
     *
     * @param iWlzFile is a file with the iWlz input document.
     * @param reportTo the reporter
     * @return the number of Diagnostics reported
     * @throws Exception when the transformation fails.
     */
    int apply(File iWlzFile, Reporter reportTo) throws Exception {

        TransformerFactory factory = getTransformerFactory();
        // The stylesheet is read and compiled on every call. A missing or unreadable file throws
        // FileNotFoundException.
        Source source = getXSLTasSource(xsltFile);
        Transformer transformer = factory.newTransformer(source);
        DOMResult outputTarget = new DOMResult();

        StreamSource streamSource = new StreamSource(iWlzFile);
        try {
            transformer.clearParameters();
            LOG.debug("Start XSLT" + xsltFile);

            transformer.transform(streamSource, outputTarget);
        } finally {
            // Reset runs in finally, so it happens even when the transform throws; the exception
            // still propagates.
            transformer.reset();
            transformer = null;
            LOG.debug("XSLT complete");
        }

        // No node was given to the DOMResult, so the transformer creates a Document here.
        return report(iWlzFile, reportTo, (Document)outputTarget.getNode());

    }

    /**
     * Map the resulting diagnostic Document to a Reporter.
     *
     * @param iWlzFile the processing input file
     * @param reportTo the reporter
     * @param w3cDocument is a W3C DOM document as additional result of a XSLT.
     * @return the number of Diagnostics processed.
     */
    int report(File iWlzFile, Reporter reportTo, org.w3c.dom.Document w3cDocument) {
        LOG.debug("Start reporting...");

        // Build a JDOM document from the W3C DOM result
        org.jdom2.Document document = new DOMBuilder().build(w3cDocument);
        w3cDocument = null;

        Element rootNode = document.getRootElement();
        Namespace rNS = rootNode.getNamespace();

        int count = 0;
        XPathFactory xpfac = XPathFactory.instance();
        XMLFactoryCache.getTransformerFactory();

        // Select every 'Fout' element in the root element's namespace
        XPathExpression<Element> xPathF = xpfac.compile("//r:Fout",
                Filters.element(), null,
                Namespace.getNamespace("r", rNS.getURI()));

        LOG.debug("At XPath evaluation loop start");
        for (Element element : xPathF.evaluate(document)) {
            Diagnostic d = createDiagnostic(element);
            // Keyed by the bare file name, without its directory.
            reportTo.found(iWlzFile.getName(), d);
            count++;
        }

        return count;

    }


    /**
     * Create a Diagnostic from a 'Fout' node.
     *
     * @param foutNode is a JDOM node.
     * @return a Diagnostic instance.
     */
    private Diagnostic createDiagnostic(Element foutNode) {
        // Children are looked up in the Fout element's own namespace.
        Namespace rNS = foutNode.getNamespace();
        Diagnostic diag = new Diagnostic();
        // Code is null when the Code child is absent.
        diag.setCode(foutNode.getChildText(DIAG_CODE_TAG, rNS));
        if (foutNode.getChild(DIAG_RETURNCODE_TAG, rNS) != null) {
            diag.setReturnCode(foutNode.getChildText(DIAG_RETURNCODE_TAG, rNS));
        }
        for (Element loc : foutNode.getChildren(DIAG_LOCATION_TAG, rNS)) {
            // Location text is whitespace-normalised; code and details are kept as they are.
            diag.getLocations().add(loc.getTextNormalize());
        }
        // Details stay null when absent, which Validator treats as blank.
        if (foutNode.getChild(DIAG_DETAIL_TAG, rNS) != null) {
            diag.setDetails(foutNode.getChildText(DIAG_DETAIL_TAG, rNS));
        }
        return diag;
    }


    protected Source getXSLTasSource(String path) throws Exception {
        // With a null root, the path resolves against the working directory.
        File xslt = new File(root, path);
        if (!xslt.exists() || xslt.canRead() == false) {
            throw new FileNotFoundException(path);
        }

        return new StreamSource(xslt);
    }

    protected TransformerFactory getTransformerFactory() {
        // The shared cached factory is used unless one was injected.
        if (transformerFactory == null) {
            LOG.debug("Creating default Transformer.");
            transformerFactory = XMLFactoryCache.getTransformerFactory();
        }
        return transformerFactory;
    }

    public void setXsltFile(String xsltFile) {
        this.xsltFile = xsltFile;
    }

    public void setTransformerFactory(TransformerFactory transformerFactory) {
        this.transformerFactory = transformerFactory;
    }

}
