/*
 * Gives a plain-named entry point to FieldMaskingFixedPositionXMLEventReader, passing the input
 * file and optional charset straight to its constructors and adding no behaviour of its own.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class FixedPositionXMLEventReader extends FieldMaskingFixedPositionXMLEventReader {

    public FixedPositionXMLEventReader(File inputFile) throws FileNotFoundException {
        super(inputFile);
    }

    public FixedPositionXMLEventReader(File inputFile, String inputCharSet) throws FileNotFoundException, UnsupportedEncodingException {
        super(inputFile,inputCharSet);
    }
}
