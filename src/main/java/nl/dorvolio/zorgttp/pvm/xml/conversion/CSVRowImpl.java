/*
 * Holds one parsed CSV record with its header names, source file and record number, and answers
 * lookups by position or by column name. Name lookups resolve through getColumnIndex against the
 * column name list, so setColumnNames must be called before any name-based method. Position
 * lookups outside the row return null instead of throwing. The range and exclusion helpers turn
 * names into indices and then collect values through getSelectedValues. The separator and quote
 * strings matter only when values are re-quoted as CSV through CSVUtil, and only their first
 * characters are used.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class CSVRowImpl implements CSVRow {
  private File sourceFile;
  private int lineNumber;
  private String[] values = new String[0];
  private List<String> columnNames;
  protected String separator;
  protected String quote;

  public File getSourceFile() {
     return sourceFile;
  }

  public void setSourceFile(File sourceFile) {
     this.sourceFile = sourceFile;
  }

  public int getLineNumber() {
     return lineNumber;
  }

  public void setLineNumber(int lineNumber) {
     this.lineNumber = lineNumber;
  }

  public String[] getValue() {
     return values;
  }

  public String getValue(int i) {
     return (values != null && i >= 0 && i < values.length) ? values[i] : null;
  }

  public String getValue(String name) {
     return getValue(getColumnIndex(name));
  }

  public String getXMLEncodedValue(int i) {
     return xmlEncode(getValue(i));
  }

  public String getXMLEncodedValue(String name) {
     return xmlEncode(getValue(name));
  }
  /**
   * Returns the position of a name that occurs at most once. A missing name gives -1, because
   * indexOf and lastIndexOf agree, and the value getters turn that into null. For columns [a, b,
   * a], "b" gives 1, "c" gives -1 and "a" throws.
   */
  private int getColumnIndex(String name) {
	  int firstIndex = columnNames.indexOf(name);
	  if( firstIndex == columnNames.lastIndexOf(name) ) {
		  return firstIndex;
	  }
	  throw new IllegalArgumentException( "Column name " + name + " is not unique.");
  }

  public void setValues(String[] values) {
     this.values = values;
  }

  public int getSize() {
     return values.length;
  }

  /**
   * Unlike getColumnName, this does no range check, so an index outside the header list throws
   * from List.get.
   */
  public String getColumnLabel(int columnIndex) {
     return columnNames.get(columnIndex);
  }

  public void setColumnNames(List<String> columnNames) {
     this.columnNames = columnNames;
  }

  public void setSeparator(String separator) {
	this.separator = separator;
  }

  public void setQuote(String quote) {
	this.quote = quote;
  }

  /**
   * Null passes through unchanged, so a missing cell stays distinguishable from an empty one after
   * XML 1.0 escaping.
   */
  protected String xmlEncode(String v) {
     if (v == null) {
        return null;
     }
     return StringEscapeUtils.escapeXml10(v);
  }

  public String toXMLAttributeValue(String value) {
	  return XMLUtil.toXMLCDATAAttributeValue(value);
  }

  public String[] getAllValuesExcluding(List<String> exclude){
	  return getAllValuesExcluding(exclude.toArray(new String[0]));
  }

  /**
   * Unknown names map to -1, which the complement ignores, so they exclude nothing; a name that
   * appears twice in the header throws. With columns [a, b, c] and values [1, 2, 3], excluding [b]
   * returns [1, 3].
   */
  public String[] getAllValuesExcluding(String[] exclude) {
	  return getAllValuesExcludingIndices(columnNamesToIndices(exclude));
  }

  public String[] getAllValuesExcludingIndices(
		List<Integer> indicesForExclusion) {
	  return getAllValuesExcludingIndices(ArrayUtils.toPrimitive(indicesForExclusion.toArray(new Integer[0])));
  }

  public String[] getAllValuesExcludingIndices(int[] indicesForExclusion) {
	  // The complement is taken over the value count, not the header size, and comes back sorted,
	  // so the result keeps row order.
	  int[] indicesSelection = CSVUtil.getIndicesComplement(values.length, indicesForExclusion);
	  return getSelectedValues(indicesSelection);
  }

  /**
   * Both bounds are inclusive, and -1 or a bound past the end counts as open. With five values,
   * (1, -1) selects indices 1 through 4 and (7, 2) selects 0 through 2.
   */
  public String[] getAllValuesBetween(int startIndex, int endIndex){
	  int indexStart = startIndex;
	  if (startIndex == -1 || startIndex >= values.length){
		  indexStart = 0;
	  }
	  int indexEnd = endIndex;
	  if (endIndex == -1 || endIndex >= values.length){
		  indexEnd = values.length - 1;
	  }
	  int[] indices = new int[indexEnd - indexStart + 1];
	  int i = 0;
	  for(int col = indexStart; col <= indexEnd; col++){
		  indices[i] = col;
		  i++;
	  }
	  return getSelectedValues(indices);
  }

  /**
   * A name that is not in the header resolves to -1 and so opens that side of the range.
   */
  public String[] getAllValuesBetween(String startColumnName, String endColumnName) {
	  int startIndex = getColumnIndex(startColumnName);
	  int endIndex = getColumnIndex(endColumnName);
	  return getAllValuesBetween(startIndex, endIndex);
  }

  /**
   * An index below zero or past the end returns the whole row rather than an empty array.
   */
  public String[] getAllValuesFrom(int start) {
	  if (start < 0 || values.length <=start){
		  return getAllValuesBetween(0, values.length-1);
	  } else {
		  return getAllValuesBetween(start, values.length-1);
	  }
  }

  public String[] getAllValuesFrom(String columnName) {
	  return getAllValuesFrom(getColumnIndex(columnName));
  }

  public String[] getAllValuesUpTo(int end) {
	  if (end < 0 || values.length <=end){
		  return getAllValuesBetween(0, getSize()-1);
	  } else {
		  return getAllValuesBetween(0, end);
	  }
  }

  public String[] getAllValuesUpTo(String columnName) {
	  return getAllValuesUpTo(getColumnIndex(columnName));
  }

  public String[] getSelectedValues(String[] columns) {
  	return getSelectedValues(columnNamesToIndices(columns));
  }

  /**
   * The output has one entry per requested index, in request order; an index outside the row
   * yields a null entry rather than being dropped.
   */
  public String[] getSelectedValues(int[] indices) {
	  String[] out = new String[indices.length];
	  for (int i=0; i<out.length; i++) {
		  out[i] = getValue(indices[i]);
	  }
	  return out;
  }

  /**
   * Needs setSeparator and setQuote called with non-empty strings first; only their first
   * characters reach CSVUtil.
   */
  public String getCSVQuotedValue(String name) {
	return CSVUtil.toCSVQuotedValues(
		      new String[] {getValue(name)}, separator.charAt(0), quote.charAt(0));
  }

  public String getCSVQuotedValue(int index) {
	  return CSVUtil.toCSVQuotedValues(
	      new String[] {getValue(index)}, separator.charAt(0), quote.charAt(0));
  }

  public String toCSVQuotedValue(String value) {
	  return CSVUtil.toCSVQuotedValues(
	      new String[] {value}, separator.charAt(0), quote.charAt(0));
  }

  public String toCSVQuotedValues(String[] values) {
	  return CSVUtil.toCSVQuotedValues(values, separator.charAt(0), quote.charAt(0));
  }

  public String getXMLAttributeValue(String columnName) {
     return toXMLAttributeValue(getValue(columnName));
  }

  public String getXMLAttributeValue(int columnIndex) {
     return toXMLAttributeValue(getValue(columnIndex));
  }

  public String getColumnName(int columnIndex) {
	  if (columnIndex >= 0 && columnIndex < columnNames.size()) {
		  return columnNames.get(columnIndex);
	  }
	  return null;
  }

  public List<String> getColumnNames() {
	  return columnNames;
  }

  public boolean hasColumnName(String name) {
	  return columnNames.contains(name);
  }

  /**
   * Builds a debug form such as #3{[x](0), [y](1); columns: [a, 0][b, 1]; file}, listing each
   * value and each column name with its position.
   */
  public String toString() {
     StringBuilder s = new StringBuilder("#").append(lineNumber).append("{");
     if (values != null && values.length > 0) {
        for (int i = 0; i < values.length; i++) {
           if (i > 0) {
              s.append(", ");
           }
           s.append("[").append(values[i]).append("](").append(i).append(")");
         }
     } else {
    	 s.append("no values");
     }
     if (columnNames != null && !columnNames.isEmpty()) {
         s.append("; columns: ");
         int i=0;
         for(String columnName : columnNames){
             s.append("[").append(columnName).append(", ").append(i).append("]");
             i++;
         }
     }
     if (sourceFile != null) {
        s.append("; ").append(sourceFile);
     }
     return s.append("}").toString();
  }

  
  /**
   * Keeps one output slot per requested name, so an unknown name stays in place as -1, unlike
   * CSVUtil.columnNamesToIndices, which drops it.
   */
  private int[] columnNamesToIndices(String[] columnNameSelection) {
      int[] out = new int[columnNameSelection.length];
      for (int i=0; i<columnNameSelection.length; i++) {
          String name = columnNameSelection[i];
          out[i] = getColumnIndex(name);
    	}
      return out;
  }

}
