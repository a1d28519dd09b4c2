/*
 * Guards CSV row creation by rejecting rows whose longest cell, or whose total cell length,
 * exceeds configured limits before the delegate factory builds the row. The values are checked on
 * every line. Column names are checked on lines numbered below 3 and on every multiple of
 * headerCheckInterval. A violation goes through limitViolation, which by default throws
 * IllegalArgumentException naming the file and line, so the delegate is never reached.
 */
package nl.welmeno.zorgttp.pvm.xml.conversion.csv;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowFactory;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowFactoryImpl;

import org.apache.commons.lang3.StringUtils;

public class LengthLimitingRowFactory implements CSVRowFactory {
	/**
	 * Maximum characters in one cell; blank cells count as zero length.
	 */
	private int cellLimit = 512;
	private int rowLimit = 8 * 1024;
	/**
	 * Zero turns the periodic column-name check off entirely, including for the first lines.
	 */
	private int headerCheckInterval = 100;

	private CSVRowFactory delegate;

	public LengthLimitingRowFactory() {
		this.delegate = new CSVRowFactoryImpl();
	}

	/**
	 * Returns {longest cell, total length}, e.g. {"ab", " ", "xyz"} gives {3, 5} since the blank
	 * cell counts 0; a null or empty array gives {0, 0}.
	 */
	private int[] countMaxAndSum(String[] cells) {
		// return size of the largest cell and total size of line
		int max = 0;
		int sum = 0;
		if (cells != null && cells.length > 0) {
			for (final String s : cells) {
				final int length = StringUtils.isBlank(s) ? 0 : s.length();
				max = length > max ? length : max;
				sum = sum + length;
			}
		}
		return new int[] { max, sum };
	}

	void validate(final String[] cells, final File csvFile,
			final int lineNumber) {
		final int[] counts = countMaxAndSum(cells);
		final int max = counts[0];
		final int sum = counts[1];
		if (max > this.cellLimit) {
			limitViolation("Value length " + max + " exceeds cell limit of "
					+ this.cellLimit, csvFile, lineNumber);
		}
		if (sum > this.rowLimit) {
			limitViolation("Line length " + sum + " exceeds limit of "
					+ this.rowLimit, csvFile, lineNumber);
		}
	}

	/**
	 * Protected so a subclass can react differently; if an override returns instead of throwing,
	 * validation goes on and the row still reaches the delegate.
	 */
	protected void limitViolation(final String message, final File csvFile,
			final int lineNumber) {
		throw new IllegalArgumentException("[" + csvFile.getName() + ":"
				+ lineNumber + "] " + message);
	}

	@Override
	public CSVRow createNewRow(File csvFile, int lineNumber,
			List<String> columnNames, String[] values, final String separator,
			final String quote) {
		validate(values, csvFile, lineNumber);
		if (columnNames != null && headerCheckInterval != 0
				&& (lineNumber < 3 || lineNumber % headerCheckInterval == 0)) {
			validate(columnNames.toArray(new String[columnNames.size()]),
					csvFile,
					lineNumber >= headerCheckInterval ? lineNumber : 1);
		}
		// Defaults to CSVRowFactoryImpl; setDelegate replaces it.
		return this.delegate.createNewRow(csvFile, lineNumber,
				columnNames, values, separator, quote);
	}

	public void setDelegate(final CSVRowFactory delegate) {
		this.delegate = delegate;
	}

	public void setCellLimit(final int cellLimit) {
		this.cellLimit = cellLimit;
	}

	public void setRowLimit(final int rowLimit) {
		this.rowLimit = rowLimit;
	}

	public void setHeaderCheckInterval(int headerCheckInterval) {
		this.headerCheckInterval = headerCheckInterval;
	}

}
