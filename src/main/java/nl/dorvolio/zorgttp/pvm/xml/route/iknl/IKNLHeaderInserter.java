/*
 * Inserts a header whose template receives the current input file's name. The class also acts as
 * an input factory: it records the file's name and then hands reader creation to a delegate.
 * createXMLEventReader must run before the header is built for the name to appear. Otherwise the
 * placeholder is replaced by an empty string.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.iknl;

import java.io.File;
import java.io.InputStream;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.route.HeaderInserter;

import org.apache.commons.lang3.StringEscapeUtils;

/**********************************************************************
 * An extension of {@link HeaderInserter}, adding the input filename to the inserted header template, filling the #INPUT_FILE_NAME# token.
 *
 **********************************************************************/
public class IKNLHeaderInserter extends HeaderInserter implements ZorgTTPXMLInputFactory {

    public static final String INPUT_FILE_NAME_PLACEHOLDER = "#INPUT_FILE_NAME#";
    private ZorgTTPXMLInputFactory delegate;
    /**
     * The empty default is what replaces the placeholder before any file has been opened.
     */
    private String inputFilename = "";

    @Override
    protected InputStream createHeaderXML(String header) {
        // The name is escaped for XML 1.0 so characters such as & or < keep the header
        // well-formed.
        return super.createHeaderXML(header.replace(INPUT_FILE_NAME_PLACEHOLDER, StringEscapeUtils.escapeXml10(getInputFilename())));
    }

    @Override
    public XMLEventReader createXMLEventReader(final File input, ProgressTracker tracker) throws Exception {
        grabFilename(input);
        // setDelegate must have been called before this.
        return delegate.createXMLEventReader(input, tracker);
    }

    /**
     * Retains the input file's name.
     */
    private void grabFilename(final File input) {
        // Only the final name is kept, without its directory path.
        this.inputFilename = input.getName();
    }

    public String getInputFilename() {
        return inputFilename;
    }

    public void setDelegate(final ZorgTTPXMLInputFactory delegate) {
        this.delegate = delegate;
    }
}
