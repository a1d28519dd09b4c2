package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

/**
 * This class reads an CVS and offers it as an xml structure
 *
 * if it has a header the elements will use it if they have a matching column
 * otherwise (and if no header) only value elements are generated
 *
 *
 * <csv>
 * <row>
 * <value column='Voornaam'>...</value>
 * <value column='Adres'> </value>
 * </row>
 * </csv>
 *
 */
public class CSVtoXMLEventReader extends AbstractFiletoXMLEventReader {

  // the opencsv stream that's read
  private CSVReader cvsInput;

  // if it has a header the elements will use it if they have a matching column
  // otherwise (and if no header) only value elements are generated
  private boolean firstLineForHeaderLabels = false;

  // use the column number if no header
  private boolean useDefaultHeaderLabels = true;

  // row number as attribute
  private boolean includeRowNumbers = false;

  // the headers (or numerical values if no headers)
  private Map<Integer, String> headerLabels = new HashMap<>();

  // attributes describing the input file, if a file is given
  private final List<Attribute> filenameAttributes;

  private int rowCount = 1;

  /**
   * Factory for creating the XML events
   */
  protected XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

  /**
   * Constructor
   *
   * @param file The CSV input file/bean
   * @param separator The separator used in the CVS input stream
   * @param quote The quoting used e.g. '"' in the CVS input stream
   * @throws javax.xml.stream.XMLStreamException Something went wrong adding the
   * event for writing out
   * @param encodingInXmlDeclaration The encoding to be used
   * @throws java.io.FileNotFoundException If File is not found
   */
  public CSVtoXMLEventReader(File file, String separator, String quote, String encodingInXmlDeclaration) throws FileNotFoundException, XMLStreamException {
    // Only the first character of separator and quote is used, so an empty string for either
    // throws before the file is read.
    cvsInput = new CSVReaderBuilder(new FileReader(file))
      .withCSVParser(
        new CSVParserBuilder().withSeparator(separator.charAt(0)).withQuoteChar(quote.charAt(0)).build())
      .build();
    this.filenameAttributes = fileAsAttributes(file);
    buffer = new ArrayList<>();
    // The declared encoding goes into the start-document event only. The FileReader above still
    // decodes with the platform default charset.
    buffer.add(eventFactory.createStartDocument(encodingInXmlDeclaration));
    // The root element is buffered up front so the first read can return it before any CSV line is
    // parsed.
    buffer.add(eventFactory.createStartElement(new QName("csv"), this.filenameAttributes.iterator(), null));
    buffer.add(eventFactory.createCharacters("\n"));

    if (firstLineForHeaderLabels) {
      try {
        String[] h = cvsInput.readNext();
        rowCount++;
        if (h != null) setHeaders(h);
      } catch (IOException e) {
        throw new XMLStreamException("Could not deal with header line", e);
      }
    }
  }

  /**
   * Constructor
   *
   * @param file The CSV input file/bean
   * @param separator The separator used in the CSV input stream
   * @param quote The quoting used e.g. '"' in the CSV input stream
   * @throws javax.xml.stream.XMLStreamException Something went wrong adding the
   * event for writing out
   * @param encodingInXmlDeclaration The encoding to be used
   * @throws java.io.FileNotFoundException If File is not found
   */
  public CSVtoXMLEventReader(File file, String separator, String quote, String encodingInXmlDeclaration, boolean headersFromFirstline, boolean numberTheBlanks, boolean includeRowNumber) throws FileNotFoundException, XMLStreamException {
    this(file, separator, quote, encodingInXmlDeclaration);
    this.firstLineForHeaderLabels = headersFromFirstline;
    this.useDefaultHeaderLabels = numberTheBlanks;
    this.includeRowNumbers = includeRowNumber;

    // the delegated constructor ran before the flag was set, so read the header line here
    if (firstLineForHeaderLabels) {
      try {
        String[] h = cvsInput.readNext();
        rowCount++;
        if (h != null) setHeaders(h);
      } catch (IOException e) {
        throw new XMLStreamException("Could not deal with header line", e);
      }
    }
  }

  /**
   * Constructor
   *
   * @param reader The CVS input reader
   */
  public CSVtoXMLEventReader(Reader reader) {
    this(reader, ";", "\"");
  }

  /**
   * Constructor
   *
   * @param reader The CSV input reader
   * @param separator The separator used in the CVS input stream
   * @param quote The quoting used e.g. '"' in the CVS input stream
   */
  public CSVtoXMLEventReader(Reader reader, String separator, String quote) {
    cvsInput = new CSVReader(reader, separator.charAt(0), quote.charAt(0));
    this.filenameAttributes = new ArrayList<>();
    buffer = new ArrayList<>();
    buffer.add(eventFactory.createStartDocument());
    buffer.add(eventFactory.createStartElement(new QName("csv"), this.filenameAttributes.iterator(), null));
    buffer.add(eventFactory.createCharacters("\n"));
  }

  /**
   * No properties ..
   *
   * @param name
   * @return The property
   * @throws java.lang.IllegalArgumentException only for other specified
   * properties
   */
  @Override
  public Object getProperty(String name) throws IllegalArgumentException {
    throw new UnsupportedOperationException("Get property is not yet implemented for this class");
  }

  /**
   * Closes the CSV input stream
   *
   * @throws javax.xml.stream.XMLStreamException Some IO related problem
   */
  @Override
  public void close() throws XMLStreamException {
    try {
      if (cvsInput != null) cvsInput.close();
    } catch (IOException e) {
      throw new XMLStreamException("io problem", e);
    }
  }

  /**
   * Unless we have read all available csv lines ..
   *
   * @throws javax.xml.stream.XMLStreamException format exception
   */
  @Override
  protected void fillBuffer() throws XMLStreamException {
    if (cvsInput != null) {
      try {
        // The number is taken before readNext so a row carries its own line number. The counter
        // still advances on end of input.
        int rowNumber = rowCount;
        String[] row = cvsInput.readNext();
        rowCount++;
        if (row != null) {
          Iterator<Attribute> iterRowAttributes = null;
          if (includeRowNumbers) iterRowAttributes = Collections.singletonList(eventFactory.createAttribute("rowNumber", String.valueOf(rowNumber))).iterator();

          // A row with a single empty field, which is how a blank line arrives, becomes an empty
          // row element with no newline inside it.
          if (row.length == 1 && "".equals(row[0])) {
            buffer.add(eventFactory.createStartElement(new QName("row"), iterRowAttributes, null));
            buffer.add(eventFactory.createEndElement(new QName("row"), null));
            buffer.add(eventFactory.createCharacters("\n"));
          } else {
            buffer.add(eventFactory.createStartElement(new QName("row"), iterRowAttributes, null));
            buffer.add(eventFactory.createCharacters("\n"));

            // each value gets a column attribute if a header is known for that column
            int column = 0;
            for (String value : row) {
              // A label from the header or from setHeaderLabels wins. Columns beyond the known
              // labels get a numbered label or no column attribute.
              String label = getColumnHeader(column);

              Iterator<Attribute> atts = null;
              if (label != null) atts = Collections.
                singletonList(eventFactory.createAttribute(new QName("column"), label)).
                iterator();

              buffer.add(eventFactory.createStartElement(new QName("value"), atts, null));
              buffer.add(eventFactory.createCharacters(value));
              buffer.add(eventFactory.createEndElement(new QName("value"), null));
              column++;
            }
            buffer.add(eventFactory.createEndElement(new QName("row"), null));
            buffer.add(eventFactory.createCharacters("\n"));
          }
        } else {
          // At end of input the root is closed and cvsInput is nulled. Later fillBuffer calls then
          // add nothing, and close() does nothing.
          buffer.add(eventFactory.createEndElement(new QName("csv"), null));
          buffer.add(eventFactory.createCharacters("\n"));
          cvsInput.close();
          cvsInput = null;
        }
      } catch (IOException e) {
        throw new XMLStreamException("Io problem ", e);
      }
    }
  }

  private String getColumnHeader(int i) {
    String h = headerLabels.get(i);
    // Default labels are one-based: column index 0 is labelled "1".
    if (h == null && useDefaultHeaderLabels) h = String.valueOf(i + 1);
    return h;
  }

  private void setHeaders(String[] h) {
    for (int i = 0; i < h.length; i++) {
      headerLabels.put(i, h[i]);
    }
  }

  /**
   * Labels are placed by position and overwrite earlier ones, including a header line. Positions
   * past the list keep their previous label.
   */
  public void setHeaderLabels(List<String> labels) {
    int i = 0;
    for (String label : labels) {
      headerLabels.put(i, label);
      i++;
    }
  }

  public void setIncludeRowNumbers(boolean includeRowNumbers) {
    this.includeRowNumbers = includeRowNumbers;
  }
}
