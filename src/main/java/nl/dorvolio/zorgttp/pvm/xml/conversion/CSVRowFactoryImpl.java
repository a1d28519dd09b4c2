/*
 * Creates a new CSVRowImpl on each call and copies every argument into it through its setters.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.List;

/**
 * Default implementation of the {@link CSVRowFactory} - for creating
 * {@link CSVRowImpl} entities.
 */
public class CSVRowFactoryImpl implements CSVRowFactory {
	/** {@inheritDoc} */
	@Override
	public CSVRow createNewRow( File csvFile, int lineNumber, List<String> columnNames, String[] values, String separator, String quote ) {
		// Nothing is checked here, so null or mismatched values pass straight into the row.
		CSVRowImpl row = new CSVRowImpl();
		
		row.setSourceFile(csvFile);
		row.setLineNumber(lineNumber);
		row.setColumnNames(columnNames);
		row.setValues(values);
		row.setSeparator(separator);
		row.setQuote(quote);
		
		return row;
	}
}
