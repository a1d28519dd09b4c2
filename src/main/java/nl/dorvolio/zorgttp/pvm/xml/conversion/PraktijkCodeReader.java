/*
 * Reads the practice AGB code from the first data row of a CSV file in a folder and stores it for
 * getPraktijkAGBCode. The file is found by exact name or, failing that, by a case-insensitive scan
 * that must hit exactly one file. The column is found by exact label or by a regular-expression
 * lookup. An IOException while reading is logged as a warning and leaves the stored code
 * unchanged, whereas a file that cannot be found raises RuntimeException.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class PraktijkCodeReader {

	private static final Logger LOGGER = Logger
			.getLogger(PraktijkCodeReader.class);

	private String praktijkAGBCode;

	private String praktijkCSV = "PRAKTIJK.csv";
	private String charsetName = "UTF-8";
	private String separator;
	private String quote;
	protected String praktijkAGBCodeColumn = "AGBCODE";

	public void readPraktijkAGBCode(String folder) {
		try {
			CSVRowIterator iterator = createIterator(folder);
			try {
				praktijkAGBCode = readPraktijkCode(iterator);
			}
			finally {
				// Closing in finally releases the CSV input even when reading the row throws.
				iterator.closeCsvInput();
			}

		} catch (IOException ioe) {
			LOGGER.warn(
					"While looking for the praktijkAGBCode: " + ioe.getMessage(),
					ioe);
		}
	}
 
	/**
	 * Only the first row after the header line is read, and with no rows the result is null.
	 */
	public String readPraktijkCode(CSVRowIterator iterator) throws IOException {
		String agb = null;
		if (iterator.hasNext()) {
			CSVRow row = iterator.next();
			agb = row.getValue(praktijkAGBCodeColumn);
			if (agb == null) {
				// Falls back to a column whose label matches praktijkAGBCodeColumn used as a
				// regular expression. With no such column the code stays null.
				String label = iterator.findColumnByRegEx(praktijkAGBCodeColumn);
				LOGGER.debug("Not finding a column named " + praktijkAGBCodeColumn + ", alternative by regexp is " + label);
				if (label != null) {
					agb = row.getValue(label);
				}
			}
		}
		return agb;
	}


	private CSVRowIterator createIterator(String folder) {
		File praktijk = resolvePraktijkFile(folder, praktijkCSV);
		CSVRowIterator iterator = new CSVRowIteratorImpl(praktijk, charsetName);
		iterator.setSeparator(separator);
		iterator.setQuote(quote);
		iterator.setRowFactory(new CSVRowFactoryImpl());
		// The first line supplies the column labels that getValue looks up.
		iterator.setFirstLineForColumnLabels(true);
		return iterator;
	}


	/**
	 * The direct check uses the praktijkCSV field, which equals name for the only caller.
	 */
	private File resolvePraktijkFile(String folder, String name) {
		File csv = new File(folder, praktijkCSV);
		if (csv.exists() && csv.canRead()) {
			return csv;
		}
		LOGGER.debug("File " + name
				+ " not found, reverting to folder scan in " + folder);
		File dir = new File(folder);
		if (!dir.isDirectory()) {
			throw new RuntimeException("Cannot find " + name + " in " + folder);
		}
		File[] hits = dir.listFiles((java.io.FileFilter) FileFilterUtils.and(new IOFileFilter[] {
				FileFilterUtils.fileFileFilter(),
				FileFilterUtils.nameFileFilter(name, IOCase.INSENSITIVE)}));
		// Zero matches and several matches both fail, as does a null result from listFiles.
		// Example: with PRAKTIJK.csv absent but praktijk.CSV present, the scan returns
		// praktijk.CSV.
		if (hits != null && hits.length == 1) {
			return hits[0];
		}
		throw new RuntimeException("Scanning " + folder + " for " + name + " failed: " + Arrays.toString(hits));
	}

	public String getPraktijkAGBCode() {
		return praktijkAGBCode;
	}

	public void setPraktijkCSV(String praktijkCSV) {
		this.praktijkCSV = praktijkCSV;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setPraktijkAGBCodeColumn(String praktijkAGBCodeColumn) {
		this.praktijkAGBCodeColumn = praktijkAGBCodeColumn;
	}

	/**
	 * Copies quote and separator from another iterator, so this file is read with the same CSV
	 * settings.
	 */
	public void copyProperties(CSVRowIterator rows) {
		setQuote(rows.getQuote());
		setSeparator(rows.getSeparator());
	}

}
