/*
 * Builds an event reader that presents a flat text file as XML, either as delimited text or as
 * fixed-position lines, chosen by the configured file type. All settings come in through setters
 * before createXMLEventReader is called. The CSV branch uses separator, quote, header options and
 * XML encoding. The fixed-position branch uses the character set, emit mode and header, plus
 * either one line format or a list of formats chosen by a key field. Each call creates a new
 * reader from the current settings.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVtoXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

public class FlatFileAsXMLInputFactory implements ZorgTTPXMLInputFactory {

	public static final String FIXED_POSITION_TYPE = "fixed";
	public static final String CSV_TYPE = "csv";
	private String fileType;
	//CSV
	private String separator = ";";
	private String quote = "\"";
	private boolean headersFromFirstLine = false;
	private boolean useDefaultHeaders = false;
	private boolean showRowNumbers = false;
	/**
	 * Column labels for the CSV reader, used only while headersFromFirstLine is false.
	 */
	private List<String> headers;
	private List<String> ignoreLines;
	private List<String> headerLines;
	//Fixed pos
	private String inputCharSet="";	
	private String xmlEncoding = "UTF-8";
	private LineFormatSpecifier singleLineFormat;
	private List<LineFormatSpecifier> formats;
	/**
	 * Position and length of the key field that selects a line format from formats; both are
	 * ignored when a single line format is set.
	 */
	private int keyPosition;
	private int keyLength;
	private boolean includeKeyAsAttribute=true;
	private String header=null;
	/**
	 * Passed to the fixed-position reader on every call, whichever format setup is in use.
	 */
	private String emitMode = "default";
	

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		if (input == null) {
			return null;
		}
		// fileType must be exactly "csv" or "fixed"; any other value, including an unset one,
		// throws IllegalStateException, so the type has to be set before first use.
		if (CSV_TYPE.equals(fileType)) {
			return createCSVReader(input);
		} else if (FIXED_POSITION_TYPE.equals(fileType)) {
			return createFixedPositionReader(input);
		} else {
			throw new IllegalStateException("Choose your file type");
		}
	}
	
	public CSVtoXMLEventReader createCSVReader(File input) throws FileNotFoundException, XMLStreamException {
		CSVtoXMLEventReader reader = new CSVtoXMLEventReader(input,separator,quote,xmlEncoding, headersFromFirstLine, useDefaultHeaders, showRowNumbers);
		// Configured labels apply only when headers are not taken from the first line; with
		// headersFromFirstLine true the list is not passed on.
		if (!headersFromFirstLine && headers != null) {
			reader.setHeaderLabels(headers);
		}
		return reader;
	}
	
	public FieldMaskingFixedPositionXMLEventReader createFixedPositionReader(File input) throws FileNotFoundException, UnsupportedEncodingException {
		FieldMaskingFixedPositionXMLEventReader reader = new FieldMaskingFixedPositionXMLEventReader(input,inputCharSet);
		reader.setEmitMode(emitMode);
		// Without a configured header the reader keeps whatever header it has by default.
		if (header != null) {
			reader.setHeader(header);
		}
		// A single line format takes precedence: when it is set, formats, key position, key length
		// and includeKeyAsAttribute are not passed on at all.
		if (singleLineFormat!=null){
			reader.setSingleFormat(singleLineFormat);
		} else {
			reader.setFormats(formats);
			reader.setKeyPosition(keyPosition);
			reader.setKeyLength(keyLength);
			reader.setIncludeKeyAsLineAttribute(includeKeyAsAttribute);
		}
		// xmlEncoding starts as UTF-8, so this step is skipped only after an explicit
		// setXmlEncoding(null).
		if (xmlEncoding != null) {
			reader.setEncoding(xmlEncoding);
		}
		// Runs after every setter call above, so it sees the complete configuration.
		reader.initialize();
		return reader;
	}

	public List<String> getHeaderLines() {
		return headerLines;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public void setKeyPosition(int keyPosition) {
		this.keyPosition = keyPosition;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}
	
	public void setHeadersFromFirstLine(boolean headersFromFirstLine) {
		this.headersFromFirstLine = headersFromFirstLine;
	}

	public void setUseDefaultHeaders(boolean useDefaultHeaders) {
		this.useDefaultHeaders = useDefaultHeaders;
	}

	public void setShowRowNumbers(boolean showRowNumbers) {
		this.showRowNumbers = showRowNumbers;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setSingleLineFormat(LineFormatSpecifier singleLineFormat) {
		this.singleLineFormat = singleLineFormat;
	}

	public void setFormats(List<LineFormatSpecifier> formats) {
		this.formats = formats;
	}

	public void setIncludeKeyAsAttribute(boolean includeKeyAsAttribute) {
		this.includeKeyAsAttribute = includeKeyAsAttribute;
	}

	public void setIgnoreLines(List<String> ignoreLines) {
		this.ignoreLines = ignoreLines;
	}

	public void setHeaderLines(List<String> headerLines) {
		this.headerLines = headerLines;
	}
	
	private void removeHeaderLinesFromIgnoreLines() {
		if (ignoreLines == null || headerLines == null) {
			return;
		}
		for (String h: headerLines) {
			ignoreLines.remove(h);
		}
	}

	public void setInputCharSet(String inputCharSet) {
		this.inputCharSet = inputCharSet;
	}

	public String getInputCharSet() {
		return inputCharSet;
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setEmitMode(String emitMode) {
		this.emitMode = emitMode;
	}
	
}
