package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.List;

/** Factory to produce CSVRow entities. */
public interface CSVRowFactory {
	/**
	 * Create a new {@link CSVRow} entity.
	 * 
	 * @param csvFile
	 *            The file where the CSV rows are being read from
	 * @param lineNumber
	 *            The line number the row was read from
	 * @param columnNames
	 *            the header column names
	 * @param values
	 *            the row values for this row
	 * @param separator
	 *            the separator character that separates elements in the CSV row
	 * @param quote
	 *            the quote character that surrounds CSV values, to allow
	 *            embedded separators and line-breaks.
	 * @return The newly fully initialized <code>CSVRow</code>.
	 * @see CSVRow
	 */
	CSVRow createNewRow( File csvFile, int lineNumber, List<String> columnNames, String[] values, String separator, String quote );
}
