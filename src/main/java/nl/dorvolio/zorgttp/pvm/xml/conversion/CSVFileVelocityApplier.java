package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Transformer which converts CSV data into XML via VTL template.
 * 
 * @see CSVRowFactory
 */
public class CSVFileVelocityApplier extends AbstractVelocityApplier {
	private static final Logger LOGGER = Logger.getLogger(CSVFileVelocityApplier.class);

	private boolean firstLineForColumnLabels = false;
	
	private String separator;
	
	private boolean stripBom = true;

	private String quote;
	
	private CSVRowFactory rowFactory;

	/**
	 * Empty means no charset configured. The iterator receives the empty string as is, while the
	 * template context reports the JVM default charset instead.
	 */
	private String charsetCSVInputFile = "";
	
	public CSVFileVelocityApplier(){
		setProgressTrackerMessage("CSVtoXML.mergingTemplate");
		setTempFilePrefix("csv_as_xml-");
	}
	
	@Override
	public CSVRowIterator createIterator(File input) {
		LOGGER.debug("Creating row iterator for file: " + input.getAbsolutePath());
		// Settings are handed to each new iterator, so setter calls made afterwards only affect
		// iterators created later.
		CSVRowIteratorImpl iterator = new CSVRowIteratorImpl(input, charsetCSVInputFile, stripBom);
		iterator.setFirstLineForColumnLabels(firstLineForColumnLabels);
		iterator.setSeparator(separator);
		iterator.setQuote(quote);
		iterator.setRowFactory(rowFactory);
		
		LOGGER.debug("configured separator character: '" + separator + "'");
		LOGGER.debug("configured quote character: '" + quote + "'");
		LOGGER.debug("configured charset cvsInput: " + charsetCSVInputFile);
		
		return iterator;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, Object> getVelocityApplierSpecificContextProperties(
			Object object) {
		// Assumes the object is an iterator from createIterator; any other type throws
		// ClassCastException.
		CSVRowIterator iterator = (CSVRowIterator) object;
		
		Map<String, Object> contextProperties = new HashMap<String, Object>();		
		
		// A null or blank charset is reported as the JVM default charset name. Either way it is
		// upper-cased, so "utf-8" becomes "UTF-8".
		contextProperties.put("charsetCSVInput", StringUtils.upperCase(!StringUtils
				.isBlank(charsetCSVInputFile) ? charsetCSVInputFile
				: Charset.defaultCharset().name()));		
		contextProperties.put("inputFileName", iterator.getCsvFile().getName());
		// Size in bytes; File.length() gives 0 for a file that does not exist.
		contextProperties.put("inputFileSize", iterator.getCsvFile().length());		

		return contextProperties;
	}

	/**
	 * Whether the first row in CSV files contains column names.
	 * 
	 * @param firstLineForColumnLabels
	 *            if set to <code>true</code>, the first row in CSV files
	 *            contains column labels, if false, the column labels are omitted
	 *            and can thus be used to hold CSV data
	 */
	public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
		this.firstLineForColumnLabels = firstLineForColumnLabels;
	}

	/** Sets the field separator, e.g. ";" */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/** Sets the quote character used around elements, e.g. '"' */
	public void setQuote(String quote) {
		this.quote = quote;
	}
	
	/**
	 * Set a customized {@link CSVRowFactory} to instantiate {@link CSVRow} entities.
	 * 
	 * @param rowFactory
	 *            the <code>CSVRowFactory</code> used to create
	 *            <code>CSVRow</code>s.
	 */
	public void setRowFactory(CSVRowFactory rowFactory) {
		this.rowFactory = rowFactory;
	}
	
	/**
	 * @param charsetCSVInputFile
	 *            The charset of the input file, a valid character set the JVM
	 *            must support as specified in the
	 *            {@link Charset#availableCharsets()}
	 * @see Charset
	 */
	public void setCharsetCSVInputFile(final String charsetCSVInputFile) {
		this.charsetCSVInputFile = charsetCSVInputFile;
	}
	
	/**
	 * Should the CSV byte stream be filtered for a leading UTF-8 BOM byte, when
	 * scanning lines?
	 */
	public void setStripBom(final boolean stripBom) {
		this.stripBom = stripBom;
	}
}
