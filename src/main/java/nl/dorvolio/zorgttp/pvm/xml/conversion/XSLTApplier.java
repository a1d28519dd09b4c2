/*
 * Turns an XML file into an event stream through a chain of file-to-file steps: optional text
 * replacement, an optional pre-transform factory whose events are written back to a temporary
 * file, one XSLT stylesheet, and finally the post-transform factory, which reads the stylesheet's
 * result. Each step writes a new temporary file, so the input file itself is only read.
 * inputCharSet is instance state: createXMLEventReader sets it at the start of every call, and
 * replaceValues(File, File) reads it later. The setters must run before use, since XSLTFile is
 * always needed and translator is needed whenever a tracker is given.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XSLTApplier implements ZorgTTPXMLInputFactory {

    private static Log logger = LogFactory.getLog(XSLTApplier.class);

    /**
     * Path of the stylesheet to apply. It is also shown in the progress message.
     */
    private String XSLTFile;

    /**
     * Encoding used for the pre-transform temporary file and for the stylesheet output.
     */
    private String outputCharSet = "UTF-8";

    /**
     * Encoding detected for the current input. It is used both to read and to write the replaced
     * copy.
     */
    private String inputCharSet = null;

    /**
     * When null, the pre-transform step is skipped and the (possibly replaced) input goes straight
     * to the stylesheet.
     */
    private ZorgTTPXMLInputFactory preTransformFactory = null;

    /**
     * Reads the stylesheet result file and produces the reader that is returned to the caller.
     */
    private ZorgTTPXMLInputFactory postTransformFactory = new FileZorgTTPXMLInputFactory();

    /**
     * When set, its working directory takes the place of the suggested directory for every
     * temporary file.
     */
    private WorkingDirService workingDirService;

    private Translator translator;

    /**
     * Keys are regular expressions and values are replacement strings for String.replaceAll. A
     * null or empty map turns the replacement step off.
     */
    private Map<String, String> replaceValues = null;

    @Override
    public XMLEventReader createXMLEventReader(final File input, final ProgressTracker tracker) throws Exception {
        // Falls back to the platform default charset when the encoding cannot be detected.
        inputCharSet = getXMLFileEncoding(input);
        if (inputCharSet == null) {
            inputCharSet = java.nio.charset.Charset.defaultCharset().displayName();
        }

        File pre;
        // Returns the input file itself when no replacement is configured or when the replacement
        // fails.
        File tmpInput = replaceValues(input);

        if (preTransformFactory == null) {
            pre = tmpInput;
        } else {
            pre = createTemporaryFile("pvm-0-", ".xml", tmpInput.getParentFile());

            try (BufferedWriter outWriter = new BufferedWriter(
                    new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(pre)), outputCharSet))) {

                XMLEventReader r = preTransformFactory.createXMLEventReader(tmpInput, tracker);
                if (r != null) {
                    if (tracker != null) {
                        tracker.setDeterministic(false);
                        tracker.setMessage(translator.getText("xsltApplier.storingXML"));
                    }
                    try {
                        while (r.hasNext()) {
                            // Every event is serialised back to text. The reader is closed in the
                            // finally block even if a write fails, and the writer is closed by
                            // try-with-resources.
                            r.nextEvent().writeAsEncodedUnicode(outWriter);
                        }
                    } finally {
                        r.close();
                    }
                }
            }
        }

        // Progress is indeterminate while the stylesheet runs. The message is looked up through
        // translator, so translator must be set here.
        if (tracker != null) {
            tracker.setDeterministic(false);
            tracker.setMessage(MessageFormat.format(translator.getText("xsltApplier.transforming"), XSLTFile));
        }

        // A null output file makes transform create a "pvm-1-" temporary file for the result.
        File inter = transform(pre, null, new File(XSLTFile), outputCharSet);

        if (tracker != null) {
            // Marks the work as complete by setting progress to 1 of a maximum of 1.
            tracker.setDeterministic(true);
            tracker.setMaxProgress(1);
            tracker.setProgress(1);
        }

        return postTransformFactory.createXMLEventReader(inter, tracker);
    }

    /**
     * Writes a replaced copy to a "pvm-0-" temporary file. It returns the original file if no
     * replacement map is set or if the copy fails.
     */
    File replaceValues(final File in) {
        File out = in;

        try {
            if (replaceValues != null && replaceValues.size() > 0) {
                out = createTemporaryFile("pvm-0-", ".xml", in.getParentFile());
                if (!replaceValues(in, out)) {
                    out = in;
                }
            }
        } catch (IOException e) {
            // Only createTemporaryFile can throw here. The error is logged and out still refers to
            // the original file.
            logger.error("IOException: " + e.getMessage(), e);
        }

        return out;
    }

    /**
     * Asks a StAX reader for the document's encoding. It returns null when the file cannot be
     * opened or parsed, and the stream is closed in every case.
     */
    private String getXMLFileEncoding(final File xmlFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(xmlFile);
            XMLInputFactory factory = XMLFactoryCache.getXMLInputFactory();
            XMLStreamReader streamReader = factory.createXMLStreamReader(fis);
            return streamReader.getEncoding();
        } catch (XMLStreamException | FileNotFoundException e) {
            logger.debug("Could not determine xml file encoding.", e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return null;
    }

    /**
     * Copies the file line by line using inputCharSet for both reading and writing. Line endings
     * become the system line separator, and the last line always gets one. Any exception is logged
     * and the method returns false.
     */
    boolean replaceValues(final File in, final File out) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        boolean success = true;
        String newLine = System.getProperty("line.separator");

        try {
            @SuppressWarnings("resource")
            InputStreamReader isr = new InputStreamReader(new FileInputStream(in), inputCharSet);
            reader = new BufferedReader(isr);

            @SuppressWarnings("resource")
            OutputStreamWriter osr = new OutputStreamWriter(new FileOutputStream(out), inputCharSet);
            writer = new BufferedWriter(osr);

            String line = reader.readLine();
            while (line != null) {
                line = replaceValues(line);
                writer.write(line + newLine);
                // Flushing after every line means that on failure, all lines written so far are
                // already on disk.
                writer.flush();
                line = reader.readLine();
            }

            writer.flush();
        } catch (Exception e) {
            logger.error("Failed to replace values", e);
            success = false;
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
        }

        return success;
    }

    /**
     * Entries are applied in the map's iteration order, so later keys also match text produced by
     * earlier ones. For example, with a→b followed by b→c, the input "a" ends as "c".
     */
    String replaceValues(final String in) {
        String out = in;

        for (Map.Entry<String, String> entry : replaceValues.entrySet()) {
            out = out.replaceAll(entry.getKey(), entry.getValue());
        }

        return out;
    }

    /**
     * Applies xslt to inputFile and writes the result with the given charset. It returns
     * outputFile, or a new temporary file when outputFile is null.
     */
    File transform(final File inputFile, final File outputFile, final File xslt, final String outputCharSet)
            throws TransformerException, IOException {
        logger.info("Applying '" + xslt + "'");

        final File xsltResultFile = outputFile != null ? outputFile : createTemporaryFile("pvm-1-", ".xml",
                inputFile.getParentFile());

        Source source = new StreamSource(xslt);
        // A new Transformer is built on every call, so the stylesheet is parsed again each time.
        Transformer transformer = XMLFactoryCache.getTransformerFactory().newTransformer(source);
        try (Writer outWriter = new OutputStreamWriter(
                new BufferedOutputStream(new FileOutputStream(xsltResultFile)), outputCharSet)) {
            Result outputTarget = new StreamResult(outWriter);
            StreamSource streamSource = new StreamSource(inputFile);
            transformer.transform(streamSource, outputTarget);
            outWriter.flush();
        }

        return xsltResultFile;
    }

    /**
     * Creates a file that is removed when the JVM exits. If the working directory service throws,
     * the error is logged and dirSuggestion is used instead.
     */
    protected File createTemporaryFile(final String prefix, final String suffix, final File dirSuggestion)
            throws IOException {
        File parent = dirSuggestion;
        try {
            if (workingDirService != null) {
                parent = workingDirService.getWorkingDir();
            }
        } catch (TechErrorException e) {
            logger.error(e);
        }
        File tmpFile = File.createTempFile(prefix, suffix, parent);
        tmpFile.deleteOnExit();
        return tmpFile;
    }

    public void setXSLTFile(final String file) {
        this.XSLTFile = file;
    }

    public void setPreTransformFactory(final ZorgTTPXMLInputFactory preTransformFactory) {
        this.preTransformFactory = preTransformFactory;
    }

    public void setPostTransformFactory(final ZorgTTPXMLInputFactory postTransformFactory) {
        this.postTransformFactory = postTransformFactory;
    }

    public void setOutputCharSet(final String outputCharSet) {
        this.outputCharSet = outputCharSet;
    }

    public String getOutputCharSet() {
        return outputCharSet;
    }

    public void setWorkingDirService(final WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setTranslator(final Translator translator) {
        this.translator = translator;
    }

    public void setReplaceValues(final Map<String, String> replaceValues) {
        this.replaceValues = replaceValues;
    }

    public Map<String, String> getReplaceValues() {
        return replaceValues;
    }

}
