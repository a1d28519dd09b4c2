package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.List;

/**
 * A CSV row, returning CSV column values in various, type safe ways.
 * <p>
 * This interface offers no methods to modify a row.
 * Rows are produced by a {@link CSVRowIterator}
 * <p>
 * Other methods allow retrieving 
 * <br/>
 * <ul>
 * <li>portions of the column values <i>range methods</i> - i.e. starting at any
 * column or ending at any column, or</li>
 * <li>values for a column in a raw or XML- attribute encoded form
 * (HTML-encoding of, e.g. <code>&lt;</code> etc.), using column index or label, or
 * CSV row quoted to allow pasting into a CSV file directly).</li>
 * </ul>
 */
public interface CSVRow {
	/**
	 * Which line the CSV row originates from (in the file being read).
	 * 
	 * @return line number of where this row was read
	 */
	int getLineNumber();

	/** An array of all values in this row. */
	String[] getValue();
	
	/** The value in the <code>index</code>th column. */
	String getValue(int index);

	/** The value in the column labeled <code>columnName</code>. */
	String getValue(String columnName);

	/**
	 * Encode column value to XML form (HTML-encoding of, e.g. &lt;)
	 * 
	 * @return the encoded value of <code>index</code>th column.
	 */
	String getXMLEncodedValue(int index);

	/**
	 * Encode column value to XML form (HTML-encoding of, e.g. &lt;)
	 * 
	 * @return the encoded value of <code>columnName</code>.
	 */
	String getXMLEncodedValue(String columnName);

	/**
	 * @return the number of distinct column values
	 */
	int getSize();

	/** The label for the provided column index */
	String getColumnLabel(int index);
	
	/** The name for the provided column index */
	String getColumnName(int index);

	/**
	 * Convenience method, return the given column value as an XML-attribute value.
	 * 
	 * @return the value of the <code>index</code>th column as a valid XML
	 *         attribute value.
	 */
	String getXMLAttributeValue(int index);
	
	/**
	 * Convenience method, return the given column value as an XML-attribute value.
	 * 
	 * @return the value of the <code>columnName</code> column as a valid XML
	 *         attribute value.
	 */
	String getXMLAttributeValue(String columnName);
	
	/**
	 * Convenience method, return the given value as an XML-attribute
	 * value.
	 * 
	 * @param value the value to escape
	 * @return the value as a valid XML attribute value
	 */
	String toXMLAttributeValue(String value);	

	/**
	 * Convenience method, return the given column value so that it can be put into a CSV file.
	 * The value string is enclosed in quotes and any quotes within the string are escaped.
	 * 
	 * @return CSV file content
	 */
	String getCSVQuotedValue(String columnName);
	
	/**
	 * Convenience method, return the given column value so that it can be put into a CSV file.
	 * The value string is enclosed in quotes and any quotes within the string are escaped.
	 * 
	 * @return CSV file content
	 */
	String getCSVQuotedValue(int index);

	/**
	 * The list of column names for the <i>header-row</i> in the file being read.
	 * @return the column names, sequenced in column order of the respective row
	 */
	List<String> getColumnNames();

	/**
	 * Convenience method, converts value to CSV representation, escaping
	 * quotes if needed.
	 * 
	 * @param value the value to escape
	 * @return the value in CSV representation
	 */
	String toCSVQuotedValue(String value);

	/**
	 * Convenience method, converts a set of values to a combined CSV format
	 * values string representation, escaping quotes if needed.
	 * 
	 * @param values the column values to escape and combine (in column order)
	 * @return the values in CSV representation
	 */
	String toCSVQuotedValues(String[] values);

	/** Whether a column with the given name exists in this row. */
	boolean hasColumnName(String columnName);

	/**
	 * Return all values not mentioned in the <code>columnNames</code> parameter
	 */
	String[] getAllValuesExcluding(List<String> columnNames);

	/**
	 * Return all values not mentioned in the <code>columnNames</code> parameter
	 */
	String[] getAllValuesExcluding(String[] columnNames);

	/**
	 * Return all values not mentioned in the <code>indices</code> parameter,
	 * i.e. the values from column indices not listed.
	 */
	String[] getAllValuesExcludingIndices(int[] indices);

	/**
	 * Return all values not mentioned in the <code>indices</code> parameter,
	 * i.e. the values from column indices not listed.
	 */
	String[] getAllValuesExcludingIndices(List<Integer> indices);

	/**
	 * Return a range of columns, starting at start and ending at end
	 */
	String[] getAllValuesBetween(int startInclusive, int endExclusive);

	/**
	 * Return a range of columns, starting at start and ending at end
	 */
	String[] getAllValuesBetween(String startInclusive, String endExclusive);

	/**
	 * Return a range of columns, starting at start up to the last column
	 */
	String[] getAllValuesFrom(int startInclusive);

	/**
	 * Return a range of columns, starting at start up to the last column
	 */
	String[] getAllValuesFrom(String startInclusive);

	/**
	 * Return a range of columns, starting at the first value and ending at end
	 */
	String[] getAllValuesUpTo(int endExclusive);

	/**
	 * Return a range of columns, starting at the first value and ending at end
	 */
	String[] getAllValuesUpTo(String endExclusive);

	/** Returns the columns mentioned in the column names */
	String[] getSelectedValues(String[] columnNames);

	/** Returns the columns mentioned in the column indices */
	String[] getSelectedValues(int[] indices);
}
