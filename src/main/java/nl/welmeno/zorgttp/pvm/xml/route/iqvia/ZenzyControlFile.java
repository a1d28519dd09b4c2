/*
 * Reads a CSV control file whose first column names each file of a batch, while CSV parsing and
 * batch assembly come from BaseControlFile through the overridden rowToFilename. The second
 * constructor also stores a patient file regex in the inherited field.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;

public class ZenzyControlFile extends BaseControlFile {

	@Override
	protected String rowToFilename(CSVRow row) {
		return row.getValue(0);
	}

	public ZenzyControlFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels,
			String quote, boolean addMissingOKFile) {
		super(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}

	public ZenzyControlFile(File input, String charsetName, String separator, boolean firstLineForColumnLabels,
			String quote, String patientFileRegex, boolean addMissingOKFile) {
		this(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
		this.patientFileRegex = patientFileRegex;
	}

}
