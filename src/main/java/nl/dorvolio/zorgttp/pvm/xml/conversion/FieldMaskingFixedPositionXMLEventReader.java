package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.route.MaskingFixedLengthField;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of {@link XMLEventReader} that converts content
 * from a plain text file with fixed field lengths.
 * Each line is a separate record. Records can be from different formats.
 *
 * Either a single format is used for all lines (see {@link #setSingleFormat(LineFormatSpecifier)}),
 * or the format of each line is selected by a key in the line, located by the properties
 * <i>keyPosition</i> and <i>keyLength</i> (see {@link #setFormats(List)}).
 *
 * In order to report the progress of reading, the file size is used.
 */
public class FieldMaskingFixedPositionXMLEventReader extends AbstractFiletoXMLEventReader {

    private static final Logger LOG = Logger.getLogger(FieldMaskingFixedPositionXMLEventReader.class);

    public static final String BUILT_IN_PREFIX = "built-in:";

    /**
     * Supply this value to the 'emitMode' property if you want the fields emitted as attributes of a line element.
     */
    public static final String EMIT_LINE_ELEMENT = "emit_line";
    public static final String EMIT_SEGMENTS = "emit_segments";

    /** Local name of the header element. */
    private static final String LOCAL_NAME_HEADER = "Header";

    /**
     * Replace variable for the name of the file.
     */
    public static final String INPUT_FILE_NAME_PLACEHOLDER = "#INPUT_FILE_NAME#";

    /**
     * Default is false. Some readers have a property to disregard an earlier defined instruction to trim payload.
     */
    private boolean disregardTrimForPayload = false;

    protected XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();
    private PassThroughMask theOneAndOnlyPassthroughMask = new FieldMaskingFixedPositionXMLEventReader.PassThroughMask();

    private String headerXML = null;

    /**
     * Just to keep track of the original filename.
     */
    private File inputFile = null;

    /**
     * Alternative buffer for header values.
     */
    private List<XMLEvent> headerBuffer;
    private CountingInputStream countingInputStream;
    private BufferedReader reader;
    /**
     * In bytes, used to determine the progress in {@link #getProperty(String)}.
     */
    private float fileSize;
    /**
     * The created formats (copied from configuration).
     */
    private List<LineFormatSpecifier> formats;
    /**
     * The formats indexed by their key (cache of {@link #formats}).
     */
    private Map<String, LineFormatSpecifier> formatIndex;

    /**
     * Flag to determine if to include the key to be used as line attribute when formatting XML.
     */
    private boolean includeKeyAsLineAttribute = false;

    /**
     * Optional, name of the key attribute on the Record element.
     */
    private String nameForKeyAttribute = "type";

    /**
     * The position where the key for selecting the correct format is located.
     */
    private int keyPosition = -1;
    /**
     * The number of characters of the key for selecting the correct format.
     */
    private int keyLength = 0;
    /**
     * Indicates all lines should be interpreted using the same format.
     * Initialized on true, and set to false when multiple formats are set.
     */
    private boolean keyLess = true;
    /**
     * Keeps track of the current row number.
     */
    private int rowCounter;

    /**
     * Lines that should be ignored. The values accepted are:
     * <ul>
     * <li>A single row number like <code>30</code></li>
     * <li>The keyword 'last' this will ignore the last line</li>
     * </ul>
     */
    private List<String> ignoreLines = new ArrayList<String>();
    /**
     * Lines that are put in a header structure instead of being separate records.
     * They are identified in the same way as for 'ignoreLines'.
     */
    private List<String> headerLines = new ArrayList<String>();

    private String encoding = "UTF-8";
    private PayloadEmitterPlug emitter = new PayloadEmitterPlug() {
        @Override
        public List<XMLEvent> emit(List<? extends ParsedPayloadField> fields) {
            return emitAsTextInTags(fields);
        }
    };

    /**
     * @param inputFile The data for the payload fields.
     * @throws FileNotFoundException If the file does not exist.
     */
    public FieldMaskingFixedPositionXMLEventReader(File inputFile) throws FileNotFoundException {
        // Float so the division in getProperty yields a fraction, e.g. 512 of 2048 bytes gives
        // 0.25.
        this.fileSize = inputFile.length();
        FileInputStream fileIn = new FileInputStream(inputFile);
        this.countingInputStream = new CountingInputStream(fileIn);
        // Without a charset the InputStreamReader uses the platform default. The counting stream
        // sits below the buffered reader, so it counts bytes read ahead into the buffer, not only
        // lines consumed.
        this.reader = new BufferedReader(new InputStreamReader(countingInputStream));
        this.inputFile = inputFile;
    }

    /**
     * @param inputFile     The data for the payload fields.
     * @param inputCharSet  The character set for reading the data in the payload fields from a file.
     *                      Example: Cp1252.
     * @throws FileNotFoundException If the file does not exist.
     */
    public FieldMaskingFixedPositionXMLEventReader(File inputFile, String inputCharSet) throws
            FileNotFoundException, UnsupportedEncodingException {
        this.fileSize = inputFile.length();
        FileInputStream fileIn = new FileInputStream(inputFile);
        this.countingInputStream = new CountingInputStream(fileIn);
        // A null charset throws NullPointerException here; a blank one falls back to the platform
        // default charset.
        if (!inputCharSet.trim().equals("")) {
            try {
                this.reader = new BufferedReader(new InputStreamReader(countingInputStream, inputCharSet));
            } catch (UnsupportedEncodingException e) {
                // The constructor is about to throw, so nothing else would close the opened file.
                IOUtils.closeQuietly(fileIn);
                throw e;
            }
        } else {
            this.reader = new BufferedReader(new InputStreamReader(countingInputStream));
        }
        this.inputFile = inputFile;
    }

    /**
     * @param disregardTrimForPayload Pass true if you want any values to not be trimmed.
     */
    public void setDisregardTrimForPayload(boolean disregardTrimForPayload) {
        this.disregardTrimForPayload = disregardTrimForPayload;
    }

    public void setHeader(String xml) {
        this.headerXML = xml;
    }

    public void setEmitter(PayloadEmitterPlug emitter) {
        this.emitter = emitter;
    }

    /**
     * An unrecognized mode leaves the current emitter in place; by default fields are emitted as
     * text in tags.
     */
    public void setEmitMode(String emitMode) {
        if (EMIT_LINE_ELEMENT.equals(emitMode)) {
            setEmitter(new PayloadEmitterPlug() {
                @Override
                public List<XMLEvent> emit(List<? extends ParsedPayloadField> fields) {
                    return emitAsAttributes(fields);
                }
            });
        }
        if (EMIT_SEGMENTS.equals(emitMode)) {
            setEmitter(new PayloadEmitterPlug() {
                @Override
                public List<XMLEvent> emit(List<? extends ParsedPayloadField> fields) {
                    return emitAsSegments(fields);
                }
            });
        }
    }

    /**
     * Prepares the formats and buffers and adds the start of the document, including an optional header.
     */
    public void initialize() {
        // Formats must be set before this call; multiple formats also need a key position and key
        // length, or initializeFormats throws IllegalStateException.
        this.initializeFormats();
        this.buffer = new ArrayList<XMLEvent>();
        this.headerBuffer = new ArrayList<XMLEvent>();

        // The ZorgTTP and PVM elements opened here are closed in handleEndOfFile.
        this.buffer.add(this.eventFactory.createStartDocument(encoding));
        this.buffer.add(this.eventFactory.createStartElement(new QName("ZorgTTP"), null, null));
        this.buffer.add(eventFactory.createCharacters("\n"));
        this.buffer.add(this.eventFactory.createStartElement(new QName("PVM"), null, null));
        this.buffer.add(eventFactory.createCharacters("\n"));

        // The header lands right after the PVM start element, before any record.
        if (headerXML != null) {
            String filename = (inputFile == null)?"":inputFile.getName();
            // Resolving placeholders like #INPUT_FILE_NAME#
            addHeaderToBuffer(this.buffer, resolvePlaceholders(headerXML, filename));
        }

        // This one can be a bit costly at the moment. There is just no other way to
        // determine if we are really at the end of the file.
        try {
            // fillBuffer only reads while ready() is true, so for an empty file it would never
            // close the document; closing it here keeps the output well formed.
            if (this.reader == null || this.reader.ready()) {
                // Nothing to do: either no reader or there is data to read.
            } else {
                this.handleEndOfFile();
            }
        } catch (IOException e) {
            LOG.warn("Reader possibly not ready, ignoring that for now...", e);
        }
    }

    /**
     * Replaces the placeholders in the header data, like {@link #INPUT_FILE_NAME_PLACEHOLDER}.
     *
     * @param headerContent Header data
     * @param filename The original file name.
     * @return The header data with all placeholder fields resolved.
     */
    protected String resolvePlaceholders(String headerContent, String filename) {
        // The file name is escaped for XML 1.0 because the header is parsed as XML, e.g. "a&b.txt"
        // becomes "a&amp;b.txt".
        return headerContent.replace(INPUT_FILE_NAME_PLACEHOLDER, StringEscapeUtils.escapeXml10(filename));
    }

    /**
     * Adds the header XML to the buffer, before the end of an existing Header element if there is one.
     *
     * @param buffer The XMLEvent buffer to add the header elements to.
     * @param headerContent The XML content, which is to be added between a Header tag.
     */
    protected void addHeaderToBuffer(List<XMLEvent> buffer, String headerContent) {
        // When no Header end tag is in the buffer, the insert index stays at the end and the
        // header content is appended with its own Header tags.
        int indexEndOfHeader = buffer.size(); // let's default at adding to the end
        XMLEvent node = null;
        // We must loop to find the end tag, we cannot assume its position.
        for (int i = 0; i < buffer.size(); i++) {
            node = buffer.get(i);
            if (isEndOf(node, LOCAL_NAME_HEADER)) {
                indexEndOfHeader = i;
                break;
            }
        }
        boolean headerPresent = indexEndOfHeader < buffer.size();
        // Convert to XMLEvents.
        List<XMLEvent> header = createHeader(headerContent, headerPresent);
        // Both branches insert at the same index; what differs is whether createHeader dropped the
        // content's own Header tags.
        if (!headerPresent) {
            for (XMLEvent h : header) {
                buffer.add(indexEndOfHeader++, h);
            }
        } else {
            for(XMLEvent h : header) {
                buffer.add(indexEndOfHeader++, h);
            }
        }
    }

    private List<XMLEvent> createHeader(String content, boolean omitHeaderTags) {
        List<XMLEvent> h = new LinkedList<XMLEvent>();
        XMLInputFactory inFactory = XMLFactoryCache.getXMLInputFactory();
        XMLEventReader reader = null;
        try {
            reader = inFactory.createXMLEventReader(new ByteArrayInputStream(content.getBytes()));
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                // Document start and end events are dropped so the fragment can be spliced into
                // the document being built.
                if (!event.isEndDocument() &&
                        !event.isStartDocument() &&
                        (!omitHeaderTags ||
                                (!isStartOf(event, LOCAL_NAME_HEADER) &&!isEndOf(event, LOCAL_NAME_HEADER)))
                   ) {
                    h.add(event);
                }
            }
        } catch (XMLStreamException e) {
            // Parse errors surface as RuntimeException; the parser is still closed in the finally
            // block.
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    LOG.error("Problem closing the XmlEventReader.", e);
                }
            }
        }
        return h;
    }

    /**
     * Positions advance by each declared length, ignored fields included, so later fields stay
     * aligned. Example: lengths 3 and 5 on "ABCDEFGH" give "ABC" and "DEFGH". A line shorter than
     * the sum of lengths makes substring throw StringIndexOutOfBoundsException. A -1 field moves
     * pos back by one, so it only lines up as the last field.
     */
    public List<XMLEvent> parseData(LineFormatSpecifier format, String data) {
        List<ParsedPayloadField> result = new ArrayList<ParsedPayloadField>();

        int pos = 0;
        for (int fieldCounter = 0; fieldCounter != format.getFields().size(); fieldCounter++) {
            FixedLengthField field = format.getFields().get(fieldCounter);
            addDataField(data, result, pos, field);
            pos +=field.getLength();
        }

        return emit(result);
    }

    protected List<XMLEvent> emit(List<ParsedPayloadField> fields) {
        return emitter.emit(fields);
    }

    /**
     * Emits each payload field as an element containing its value.
     * @param result Data parsed from the line.
     * @return Events.
     */
    protected List<XMLEvent> emitAsTextInTags(List<? extends ParsedPayloadField> result) {
        List<XMLEvent> events = new ArrayList<XMLEvent>();
        for (ParsedPayloadField p : result) {
            events.addAll(xmlBodyUnderDataAsTextInTags(p, eventFactory));
        }
        return events;
    }

    protected List<XMLEvent> emitAsSegments(List<? extends ParsedPayloadField> result) {
        List<XMLEvent> events = new ArrayList<XMLEvent>();
        for (ParsedPayloadField p : result) {
            events.addAll(xmlBodyUnderDataAsSegments(p, eventFactory));
        }
        return events;
    }

    /**
     * Alternative data attributes.
     *
     * @param result Data parsed from the line.
     * @return Events.
     */
    protected List<XMLEvent> emitAsAttributes(List<? extends ParsedPayloadField> result) {
        // All non-ignored fields become attributes of one empty line element, each named by its
        // tag.
        List<XMLEvent> events = new ArrayList<XMLEvent>();
        List<Attribute> attr = new ArrayList<Attribute>(result.size());
        for (ParsedPayloadField p: result) {
            if (!p.isIgnore()) {
              attr.add(eventFactory.createAttribute(new QName(p.getTag()), p.getMaskedValue()));
            }
        }

        events.add(eventFactory.createStartElement(new QName("line"), attr.iterator(), null));
        events.add(eventFactory.createEndElement(new QName("line"), null));
        events.add(eventFactory.createCharacters("\n"));
        return events;
    }

    /**
     * For each field that gets a mask a ParsedPayloadField is created.
     * @param data The data for the payload fields.
     * @param result A mutable list of all field objects.
     * @param pos The current position to mark the field.
     * @param field The internal configuration object.
     */
    protected void addDataField(String data, List<ParsedPayloadField> result, int pos, FixedLengthField field) {
        // Mask choice: a MaskingFixedLengthField brings its own mask, a blank pseudonym gets a
        // ClassicMask, and a non-pseudonym passes through unchanged. A pseudonym that is not blank
        // gets no mask and is left out of Data; it appears only through parsePseudonymes.
        if (field.isIgnore()) {
            // Ignored fields are not added.
            return;
        }

        // Select the mask for this field.
        Mask mask = null;
        if (field instanceof MaskingFixedLengthField) {
            // TODO Picking up the specified Mask can be done in this class, during initialization of the Formats.
            mask = ((MaskingFixedLengthField) field).getMask();
        } else if (field.isBlank() && field.isPseudonym()) {
            // Trimming is on unless disregardTrimForPayload is set.
            mask = new ClassicMask(field, !disregardTrimForPayload);
        } else if (!field.isPseudonym()) {
            mask = getSharedPassThroughMask();
        }

        if (mask == null) {
            return;
        }

        ParsedPayloadField ppf = createParsedPayloadField();
        ppf.mask = mask;
        ppf.fieldDefinition = field;

        int fieldLength = field.getLength();
        if (fieldLength != -1) {
            ppf.rawValue = data.substring(pos, pos + fieldLength);
        } else {
            // A length of -1 takes the rest of the line.
            ppf.rawValue = data.substring(pos);
        }
        result.add(ppf);
    }

    protected ParsedPayloadField createParsedPayloadField() {
        return new ParsedPayloadField();
    }

    /**
     * Each field becomes an empty segment element whose attribute named by the tag holds the
     * masked value, followed by the definition's extra attributes. For example, tag "code" with
     * value "A1" gives segment code="A1".
     */
    protected List<XMLEvent> xmlBodyUnderDataAsSegments(ParsedPayloadField parsedField, XMLEventFactory factory) {

        if (parsedField.isIgnore()) {
            return Collections.<XMLEvent>emptyList();
        }
        List<XMLEvent> result = new ArrayList<XMLEvent>(3);

        String tag = parsedField.getTag();
        List<Attribute> attr = new ArrayList<Attribute>(2);
        attr.add(factory.createAttribute(new QName(tag), parsedField.getMaskedValue()));
        // Add the additional attributes from the field definition.
        if (parsedField.getFieldDefinition().getAttributes() != null) {
            for (Map.Entry<String, String> entry : parsedField.getFieldDefinition().getAttributes().entrySet()) {
                attr.add(factory.createAttribute(new QName(entry.getKey()), entry.getValue()));
            }
        }

        result.add(factory.createStartElement(new QName("segment"), attr.iterator(), null));
        result.add(factory.createEndElement(new QName("segment"), null));
        result.add(factory.createCharacters("\n"));
        return result;
    }

    protected List<XMLEvent> xmlBodyUnderDataAsTextInTags(ParsedPayloadField parsedField, XMLEventFactory factory) {
        if (parsedField.isIgnore()) {
            return Collections.<XMLEvent>emptyList();
        }
        List<XMLEvent> result = new ArrayList<XMLEvent>();

        String tag = parsedField.getTag();
        result.add(factory.createStartElement(new QName(tag), null, null));
        result.add(factory.createCharacters(parsedField.getMaskedValue()));
        result.add(factory.createEndElement(new QName(tag), null));
        result.add(factory.createCharacters("\n"));
        return result;
    }

    protected PassThroughMask getSharedPassThroughMask() {
        return theOneAndOnlyPassthroughMask;
    }

    private static boolean isStartOf(XMLEvent event, String localName) {
        return event.isStartElement() && localName.equals(event.asStartElement().getName().getLocalPart());
    }

    private static boolean isEndOf(XMLEvent event, String localName) {
        return event.isEndElement() && localName.equals(event.asEndElement().getName().getLocalPart());
    }

    /**
     * Formats sharing a key overwrite each other in the index, so the last one in the list wins.
     * Formats must already be set through setSingleFormat or setFormats.
     */
    private void initializeFormats() {
        Map<String, LineFormatSpecifier> m = new HashMap<String, LineFormatSpecifier>();
        for (LineFormatSpecifier s : formats) {
            m.put(s.getKey(), s);
        }
        formatIndex = m;
        if (!keyLess) {
            // The setters already reject values below 1, so these checks catch a key position or
            // length that was never set.
            if (keyPosition < 0) {
                throw new IllegalStateException("Don't have a valid key position to operate with multiple line formats");
            }
            if (keyLength < 1) {
                throw new IllegalStateException("Don't have a valid key length to operate with multiple line formats");
            }
        }
        // Row numbers start at 1 because fillBuffer increments before handling a row.
        rowCounter = 0;
    }

    @Override
    protected void fillBuffer() throws XMLStreamException {
        try {
            // Reads lines until at least one event is buffered or input runs out. Ignored rows,
            // blank lines and lines with an unknown key add nothing, so one call may consume
            // several lines.
            while (this.buffer.isEmpty() && this.reader.ready()) {
                String line = this.reader.readLine();
                this.rowCounter++;
                // A row counts as last when ready() reports no further input right after it is
                // read; the "last" entries in ignoreLines and headerLines both rely on this.
                boolean isLastLine = !this.reader.ready();
                // The ignore list is checked before the header list, so a row named in both is
                // dropped.
                if (!ignoreRow(isLastLine)) {
                    this.handleRow(line, isLastLine);
                }

                // The closing tags are added even when the last row itself is ignored.
                if (isLastLine) {
                    this.handleEndOfFile();
                }
            }
        } catch (IOException e) {
            throw new XMLStreamException("Io problem: " + e, e);
        }
    }

    /**
     * Checks if the row is in the ignore list.
     * @param isLastLine True if the current row is the last line of the file.
     * @return True if the row should be ignored.
     */
    private boolean ignoreRow(boolean isLastLine) {
        if (this.ignoreLines != null) {
            for (String s : this.ignoreLines) {
                if (s.equals("last")) {
                    if (isLastLine) {
                        return true;
                    }
                } else if (this.rowCounter == Integer.valueOf(s)) {
                    return true;
                }
            }
       }
       return false;
    }

    /**
     * After {@link #ignoreRow(boolean)} this method should be called to either
     * interpret the record or put it in a header buffer.
     * @param line The data.
     * @param isLastLine True if this is the last line of the file.
     */
    private void handleRow(String line, boolean isLastLine) {
        if (this.isAHeaderRow(isLastLine)) {
            this.fillHeaderBuffer(line, isLastLine);
        } else {
            this.addRecordFromLine(line);
        }
    }

    /**
     * Adds the line as a Line element to the header buffer.
     * @param line The data to put in the header.
     * @param lastLine True if this is the last line of the file.
     */
    private void fillHeaderBuffer(String line, boolean lastLine) {
        // Header lines are held back and emitted by handleEndOfFile after all records. The last
        // line is numbered "last" instead of by its row number.
        List<Attribute> atts = new ArrayList<Attribute>();
        String attVal = Integer.toString(this.rowCounter);
        if(lastLine) {
            attVal = "last";
        }
        atts.add(this.eventFactory.createAttribute(new QName("nr"), attVal));
        this.headerBuffer.add(eventFactory.createStartElement(new QName("Line"), atts.iterator(), null));
        this.headerBuffer.add(eventFactory.createCharacters(line));
        this.headerBuffer.add(eventFactory.createEndElement(new QName("Line"), null));
        this.headerBuffer.add(this.eventFactory.createCharacters("\n"));
        // The newline in the main buffer also makes it non-empty, which ends the current
        // fillBuffer loop.
        this.buffer.add(this.eventFactory.createCharacters("\n"));
    }

    /**
     * sourceRef is always the 1-based row number; the key attribute is added only with multiple
     * formats and includeKeyAsLineAttribute set.
     */
    public Iterator<Attribute> createKeyAttribute(String keyValue, int lineNr) {
        List<Attribute> atts = new ArrayList<Attribute>();
        atts.add(this.eventFactory.createAttribute(new QName("sourceRef"), Integer.toString(lineNr)));
        if (!keyLess && includeKeyAsLineAttribute) {
            atts.add(this.eventFactory.createAttribute(new QName(nameForKeyAttribute), keyValue));
        }
        return atts.iterator();
    }

    /**
     * Blank lines and lines whose key has no format produce no output at all, not even a comment.
     */
    private void addRecordFromLine(String line) {
        if (line != null && line.trim().length() != 0) {
            LineFormatSpecifier format = this.formatIndex.get(this.keyForLine(line));
            if(format != null) {
                // Todo: Change this to one step: The formatter becomes aware of the ParsedField.
                List<XMLEvent> fieldsAsElementsPseu = null;
                List<XMLEvent> fieldsAsElementsData = null;

                // A line failing a processOnlyRegExp becomes an XML comment instead of a Record,
                // as does a line that yields no events.
                boolean ignoreLine = ignoreLine(format, line);

                if (!ignoreLine) {
                    fieldsAsElementsPseu = parsePseudonymes(format, line);
                    fieldsAsElementsData = this.parseData(format, line);
                }

                // The short-circuit on ignoreLine keeps the null lists from being dereferenced.
                if (!ignoreLine && (fieldsAsElementsPseu.size() + fieldsAsElementsData.size()) > 0) {
                    this.buffer.add(eventFactory.createCharacters("\n"));
                    // Record layout: pseudonym events first, then a Data element holding the
                    // payload events.
                    this.buffer.add(eventFactory.createStartElement(new QName("Record"), this.createKeyAttribute(format.getKey(), this.rowCounter), null));
                    this.buffer.add(eventFactory.createCharacters("\n"));

                    this.buffer.addAll(fieldsAsElementsPseu);
                    this.buffer.add(eventFactory.createCharacters("\n"));

                    this.buffer.add(eventFactory.createStartElement(new QName("Data"), null, null));
                    this.buffer.add(eventFactory.createCharacters("\n"));

                    this.buffer.addAll(fieldsAsElementsData);
                    this.buffer.add(eventFactory.createCharacters("\n"));

                    this.buffer.add(eventFactory.createEndElement(new QName("Data"), null));
                    this.buffer.add(eventFactory.createCharacters("\n"));

                    this.buffer.add(eventFactory.createEndElement(new QName("Record"), null));
                } else {
                    this.buffer.add(eventFactory.createComment(
                            String.format("Ignored line - see format definition '%s'", format.getKey())));
                }
                this.buffer.add(eventFactory.createCharacters("\n"));
            }
        }
    }

    /**
     * Pseudonym fields are emitted directly under Record, ahead of Data. For a pseudonym, pos
     * advances by the value length, which equals the declared length except for a -1 field, where
     * it covers the rest of the line.
     */
    public List<XMLEvent> parsePseudonymes(LineFormatSpecifier format, String data) {
        List<ParsedField> result = new ArrayList<ParsedField>();

        int pos = 0;
        for (FixedLengthField field : format.getFields()) {
            if (field.isPseudonym()) {
                String value = "";
                if (field.getLength() != -1) {
                    value = data.substring(pos, pos + field.getLength());
                } else {
                    value = data.substring(pos);
                }
                result.add(new ParsedField(value, field));
                pos += value.length();
            } else {
                pos += field.getLength();
            }
        }
        List<XMLEvent> events = new ArrayList<XMLEvent>();
        for (ParsedField p : result) {
            events.addAll(p.asPseudonymEvents(eventFactory));
        }
        return events;
    }

    /**
     * Parses the key out of the fixed width text line.
     * This key is expected to identify the type of record.
     * @param data The raw line.
     * @return The key for the format of this line: To lookup the correct configuration object.
     */
    protected String keyForLine(String data) {
        // keyPosition is 1-based. Example: position 3 and length 2 on "ABCDEF" give "CD". The line
        // must be at least keyPosition - 1 + keyLength characters long or substring throws.
        if (this.keyLess) {
            // All lines share the single format.
            return this.formats.get(0).getKey();
        } else {
            return data.substring(this.keyPosition - 1, this.keyPosition - 1 + this.keyLength);
        }
    }

    /**
     * On the last line only the "last" entry counts; a numeric entry equal to that row number is
     * not checked.
     */
    private boolean isAHeaderRow(boolean lastLine) {
        if (this.headerLines != null) {
            if (lastLine) {
                return headerLines.contains("last");
            } else {
                return this.headerLines.contains(Integer.toString(this.rowCounter));
            }
        } else {
            return false;
        }
    }

    /**
     * Header lines collected from the file go in a Header element after all records, just before
     * PVM closes; the closing tags mirror the start elements opened in initialize.
     */
    private void handleEndOfFile() {
        if (!this.headerBuffer.isEmpty()) {
            this.buffer.add(this.eventFactory.createStartElement(new QName(LOCAL_NAME_HEADER), null, null));
            this.buffer.addAll(this.headerBuffer);
            this.buffer.add(this.eventFactory.createEndElement(new QName(LOCAL_NAME_HEADER), null));
        }
        this.buffer.add(this.eventFactory.createEndElement(new QName("PVM"), null));
        this.buffer.add(eventFactory.createCharacters("\n"));
        this.buffer.add(this.eventFactory.createEndElement(new QName("ZorgTTP"), null));
        this.buffer.add(eventFactory.createCharacters("\n"));
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Every field is tested, ignored ones included; the first value that does not match its
     * expression marks the line as ignored. A null or empty expression accepts any value.
     */
    private boolean ignoreLine(LineFormatSpecifier format, String line) {
        boolean ignoreLine = false;

        int pos = 0;
        for (int fieldCounter = 0; fieldCounter != format.getFields().size(); fieldCounter++) {
            FixedLengthField field = format.getFields().get(fieldCounter);
            String value;
            if (field.getLength() != -1) {
                value = line.substring(pos, pos + field.getLength());
            } else {
                value = line.substring(pos);
            }
            pos += field.getLength();

            String processOnlyRegExp = field.getProcessOnlyRegExp();

            // Pattern.matches requires the whole value to match, so "\\d+" rejects "12 " with its
            // trailing space.
            if (processOnlyRegExp != null && !"".equals(processOnlyRegExp) && !Pattern.matches(processOnlyRegExp, value)) {
                ignoreLine = true;
                break;
            }
        }
        return ignoreLine;
    }

    @Override
    public void close() throws XMLStreamException {
        try {
            if (this.reader != null) {
                // Closing the BufferedReader also closes the wrapped streams and the file.
                this.reader.close();
            }
        } catch (IOException e) {
            throw new XMLStreamException("io problem: " + e, e);
        }
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
            // The fraction of the file's bytes read so far, from 0 toward 1; the property name
            // must match exactly.
            return this.countingInputStream.getByteCount() / this.fileSize;
        } else {
            throw new IllegalArgumentException("Unsupported property requested: " + name);
        }
    }

    /**
     * Method to set a single format specifier that is used for all lines.
     *
     * @param format The configuration of fields for all lines.
     */
    public void setSingleFormat(LineFormatSpecifier format) {
        // Fills in "it" as the key so the single format has a non-null index key; this changes the
        // passed-in format.
        if (format.getKey() == null) {
            format.setKey("it");
        }
        this.formats = Collections.singletonList(format);
        this.keyLess = true;
    }

    /**
     * Method to set the list of known formats.
     * Only use this method if you really need to look at the data to know what kind of
     * record it is.
     *
     * @param formats A list of format configurations.
     */
    public void setFormats(List<LineFormatSpecifier> formats) {
        // The list is kept as given. Key position and key length must also be set before
        // initialize.
        this.formats = formats;
        this.keyLess = false;
    }

    /**
     * The position where the key to locate the correct line format specifier starts.
     * The first character of the line is position 1.
     *
     * @param keyPosition The position of the first character defining the key.
     */
    public void setKeyPosition(int keyPosition) {
        // Position is 1-based; keyForLine subtracts one.
        if (keyPosition < 1) {
            throw new IllegalArgumentException("The key position must be at least 1.");
        }
        this.keyPosition = keyPosition;
    }

    /**
     * Have the key value as line attribute when converting the data to XML.
     * @param includeKeyAsLineAttribute Should the key be included in the XML output.
     */
    public void setIncludeKeyAsLineAttribute(boolean includeKeyAsLineAttribute) {
        this.includeKeyAsLineAttribute = includeKeyAsLineAttribute;
    }

    /**
     * By default the key is used as a 'type' attribute in the Record element.
     *
     * @param name The new name for the key attribute.
     */
    public void setNameForKeyAttribute(String name) {
        this.nameForKeyAttribute = name;
    }

    /**
     * The length of the key is used to determine what layout to use for the field layout recognition.
     * @param keyLength The number of characters.
     */
    public void setKeyLength(int keyLength) {
        if (keyLength < 1) {
            throw new IllegalArgumentException("The key length must be at least 1.");
        }
        this.keyLength = keyLength;
    }

    /**
     * Returns the value unchanged; having no state, one instance is shared by all fields.
     */
    public static class PassThroughMask implements Mask {
        @Override
        public String apply(String value) {
            return value;
        }
    }

    public interface PayloadEmitterPlug {
        List<XMLEvent> emit(List<? extends ParsedPayloadField> fields);
    }

    public interface Mask {
        String apply(String value);
    }
}
