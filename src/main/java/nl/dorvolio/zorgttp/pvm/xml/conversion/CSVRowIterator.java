/*
 * Declares an iterator of CSVRow records over one CSV file. It also declares the settings that
 * control reading (separator, quote, header row, row factory), access to the underlying opencsv
 * reader, header lookups, and helpers that re-quote values as CSV text with the configured
 * characters.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public interface CSVRowIterator extends Iterator<CSVRow> {

	public List<String> getColumnNames() throws IOException;
	
	public File getCsvFile();
    
    public CSVReader getCsvInput() throws IOException;
    
    public void closeCsvInput() throws IOException;

	public void setCsvInput(CSVReader csvInput);

    public void setSeparator(String separator);

    public String getSeparator();

    public void setQuote(String quote);
    
    public String getQuote();


    public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels);

    public void setRowFactory(CSVRowFactory rowFactory);

    public String getCSVQuotedValue(String value);
    
    public String getCSVQuotedValues(String[] values);

    /**
     * In CSVRowIteratorImpl the separator argument overrides the configured one for this call
     * only.
     */
    public String getCSVQuotedValuesSeparator(String[] values, String separator);

    public String findColumnByRegEx(String regex) throws IOException;
    
    public String getColumnLabel( int columnIndex ) throws IOException;

    public String[] getHeadersExcluding( List<String> exclude ) throws IOException;
    
    public String[] getHeadersExcluding( String[] excludeHeaderNames ) throws IOException;
    
    public boolean hasColumnName(String s);

}
