/*
 * Reads a CSV file lazily through opencsv and hands out its records one at a time as CSVRow
 * objects built by a pluggable row factory. hasNext does the reading: when that option is on it
 * first consumes the header line, then it buffers one record. next only hands over that buffer, so
 * every next must follow a hasNext. The reader is opened on the first read and only while nothing
 * has been read yet, so separator, quote and the header flag must be set before iteration starts.
 * At end of input the reader is closed and never reopened.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import nl.welmeno.zorgttp.pvm.xml.conversion.csv.LengthLimitingRowFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a csv file and provides an iterator over the rows.
 */
public class CSVRowIteratorImpl implements CSVRowIterator {

	private final static Logger LOG = LoggerFactory.getLogger(CSVRowIteratorImpl.class);

	/**
	 * Prefix strings per charset that stripBom removes from the first header cell; when a charset
	 * name is given, only charsets listed here get any stripping.
	 */
	private static final Map<Charset, String> BOM_SEQUENCES = new HashMap<Charset, String>();
	static {
		BOM_SEQUENCES.put(Charset.forName("UTF-8"), "\uFEFF");
		BOM_SEQUENCES.put(Charset.forName("WINDOWS-1252"), "\u00EF\u00BB\u00BF");
		BOM_SEQUENCES.put(Charset.forName("ISO-8859-1"), "\u00EF\u00BB\u00BF");
		BOM_SEQUENCES.put(Charset.forName("US-ASCII"), "\uFFFD\uFFFD\uFFFD");
	}

	private File csvFile = null;
	private final String charsetName;
	private List<String> columnNames = null;
	/**
	 * Counts records read from the file plus one, header included. It stays 1 until the first
	 * read, and several methods take that value to mean nothing has been consumed yet.
	 */
	private int rowCount = 1;
	private String separator;
	private String quote;
	private boolean detectAndRemoveBom = true;
	private boolean firstLineForColumnLabels = false;
	private CSVReader csvInput = null;
	private CSVRow buffer = null;
	private int lineNumber = -1;
	private CSVRowFactory rowFactory = new LengthLimitingRowFactory();

	private final static String DEFAULT_SEPARATOR = ";";
	private final static String DEFAULT_QUOTE = "\"";

    public CSVRowIteratorImpl(File csvFile, String charsetName){
      this(csvFile, charsetName, DEFAULT_SEPARATOR, DEFAULT_QUOTE, true);
    }

    public CSVRowIteratorImpl(File csvFile, String charsetName, boolean detectAndRemoveBom){
        this(csvFile, charsetName, DEFAULT_SEPARATOR, DEFAULT_QUOTE, detectAndRemoveBom);
    }

    private CSVRowIteratorImpl(File csvFile, String charsetName, String separator, String quote, boolean detectAndRemoveBom){
		this.csvFile = csvFile;
		this.charsetName = charsetName;
		this.separator = separator;
		this.quote = quote;
		this.detectAndRemoveBom = detectAndRemoveBom;
		lineNumber = 0;
	}

	public boolean hasNext() {
		try {
			fillBuffer();
		} catch (IOException e) {
			throw new RuntimeException("Failed to read " + csvFile.getName()+
				" from line "+ (lineNumber+1) + " onward.\n" + e);
		}
		return buffer != null;
	}

	/**
	 * Returns null when called without a preceding successful hasNext, since the buffer is only
	 * filled there.
	 */
	public CSVRow next() {
		CSVRow buf = buffer;
		buffer = null;
		lineNumber++;
		return buf;
	}

	public void remove() {
		// not implemented.
	}

    /**
     * Reads the header only when the option is on, the header has not been read yet and no record
     * has been consumed. Otherwise it returns the cached list, which stays null when the option is
     * off or the file is empty.
     */
    public List<String> getColumnNames() throws IOException {
	    if (firstLineForColumnLabels && columnNames == null && rowCount == 1) {
	        String[] values = readNextFromCSV();
	        if (values == null) {
	            return columnNames;
	        }
	        if (values.length > 0 && detectAndRemoveBom) {
				values[0] = stripBom(values[0]);
			}
			// Drops one empty trailing header cell, such as a line ending in the separator
			// produces: a;b; yields [a, b].
			if( StringUtils.isEmpty(values[values.length-1]) ) {
				values = Arrays.copyOf(values, values.length-1 );
			}
            columnNames = Arrays.asList(values);
            rowCount++;
        }
    	return columnNames;
    }

    /**
     * With no charset name every known prefix is tried; otherwise only the prefix registered for
     * that charset is tried, and Charset.forName throws for an unknown name.
     */
    private String stripBom(String input) {
		if (StringUtils.isEmpty(charsetName)) {
			return stripFirstKnownBom(input);
		}
		//Remove single BOM for given charset
		String bom = BOM_SEQUENCES.get(Charset.forName(charsetName));
		if (bom != null) {
			if (hasBom(input, bom)) {
				return stripBom(input, bom);
			}
		}
		return input;
	}

	private String stripFirstKnownBom(String input) {
		//Find and remove first BOM sequence
		for (String bom : BOM_SEQUENCES.values()) {
	        if (hasBom(input, bom)) {
	            return stripBom(input, bom);
	        }
		}
        LOG.debug("No known BOM found.");
        return input;
	}

    private boolean hasBom(String input, String bom) {
        return input.startsWith(bom);
    }

    private String stripBom(String input, String bom) {
        LOG.debug("The following BOM is removed: " + StringEscapeUtils.escapeJava(bom));
        return input.substring(bom.length());
    }

	public File getCsvFile() {
		return csvFile;
	}
	
	public void setCsvInput(CSVReader csvInput) {
		this.csvInput = csvInput;
	}

	public void setSeparator(String separator) {
		// Null or empty arguments are ignored and the previous value is kept, because later code
		// reads charAt(0).
		if (!StringUtils.isEmpty(separator)) {
			this.separator = separator;
		}
	}

	public String getSeparator() {
		return separator;
	}

	public void setQuote(String quote) {
		if (!StringUtils.isEmpty(quote)) {
			this.quote = quote;
		}
	}
	
	public String getQuote() {
		return quote;
	}

	public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
		this.firstLineForColumnLabels = firstLineForColumnLabels;
	}

	public void setRowFactory(CSVRowFactory rowFactory) {
		if (rowFactory != null) {
			this.rowFactory = rowFactory;
		}
	}

	public CSVReader getCsvInput() throws IOException {
		// Builds the reader only while no line has been read. After closeCsvInput this returns
		// null, so reading stops instead of restarting at the top of the file.
		if (csvInput == null && rowCount == 1) {
			csvInput = 
				new CSVReaderBuilder(constructReader(csvFile))
					.withCSVParser(
						new CSVParserBuilder()
								.withQuoteChar(quote.charAt(0))
								.withSeparator(separator.charAt(0))
								.build())
					.build();
		}
		return csvInput;
	}
	

	public void closeCsvInput() throws IOException {
		if (csvInput != null) {
			csvInput.close();
			csvInput = null;
		}
	}

	private String[] readNextFromCSV() throws IOException {
		CSVReader csvInput = getCsvInput();
		if (csvInput != null){
			return csvInput.readNext();
		}
		return null;
	}

	private Reader constructReader(File file) throws IOException {
		try {
			// A blank charset name falls back to FileReader, which uses the platform default
			// charset.
			if (StringUtils.isBlank(charsetName)) {
				return new FileReader(file);
			}
			return new InputStreamReader(
					new BufferedInputStream(
					new FileInputStream(file)), charsetName);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("File not found: " + file.getAbsolutePath(), e);
		}
	}

    public String getColumnLabel(int columnIndex) throws IOException {
        return getColumnNames().get(columnIndex);
    }
    
    public String[] getHeadersExcluding(List<String> exclude) throws IOException {
    	return getHeadersExcluding(exclude.toArray(new String[] {}));
    }

    public String[] getHeadersExcluding(String[] excludeHeaderNames) throws IOException {
    	if (getColumnNames() == null) {
    		return new String[] {};
    	}
        // Copies the cached names so removeAll can work on the fixed-size Arrays.asList list.
        // Every occurrence of an excluded name is dropped, and order is kept.
        ArrayList<String> names = new ArrayList<String>(columnNames);
		names.removeAll(Arrays.asList(excludeHeaderNames));
    	return names.toArray(new String[] {});
    }

    public String getCSVQuotedValue(String value) {
	  return CSVUtil.toCSVQuotedValues(
	      new String[] {value}, separator.charAt(0), quote.charAt(0));
    }

    public String getCSVQuotedValues(String[] values) {
	  return CSVUtil.toCSVQuotedValues(values, separator.charAt(0), quote.charAt(0));
    }
        
    public String getCSVQuotedValuesSeparator(String[] values, String separator) {
	  // The separator parameter shadows the field, so only this call uses its first character; the
	  // configured quote still applies.
	  return CSVUtil.toCSVQuotedValues(values, separator.charAt(0), quote.charAt(0));
    }

    public String findColumnByRegEx(String regex) throws IOException{
        // check for matches on the column names
        List<String> hits = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regex);
        if (getColumnNames() == null) {
            return null;
        }
        for(String name : getColumnNames()){
            if (pattern.matcher(name).matches()){
                hits.add(name);
            }
        }
        // A match must cover the whole name. Zero matches and several matches both give null, so
        // [a1, a2] with a\d yields null.
        return hits.size() == 1 ? hits.get(0) : null;
    }

    public boolean hasColumnName(String columnName) {
    	try {
    		return getColumnNames() != null && columnNames.contains(columnName);
    	} catch (IOException e) {
    		throw new RuntimeException("Failed to read the column names of " + csvFile.getName() + ".\n" + e);
    	}
    }
    
	/**
	 * Reads one record only when the buffer is empty, so repeated hasNext calls do not skip rows.
	 * The header is read first so its line is never returned as data. After the increment,
	 * rowCount - 1 is the record's position counting the header: with a header the first data row
	 * gets 2, without one it gets 1.
	 */
	private void fillBuffer() throws IOException {
		if (buffer != null) {
			return;
		}
		List<String> columnNameMapping = getColumnNames();
		String[] values = readNextFromCSV();
		rowCount++;
		if( values != null ) {
			buffer = rowFactory.createNewRow(csvFile, rowCount - 1, columnNameMapping, values, separator,
					quote);
		} else {
			closeCsvInput();
		}
	}

}
