/*
 * Control file whose rows name batch files in a "filename" column. The second constructor also
 * replaces the patient-file regex used to order the results.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;

public class ChimioOkFile extends BaseControlFile {
	
	public ChimioOkFile(File input, String charsetName, String separator,
			boolean firstLineForColumnLabels, String quote, boolean addMissingOKFile) {
		super(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
	}
	public ChimioOkFile(File input, String charsetName, String separator,
			boolean firstLineForColumnLabels, String quote, String patientFileRegex,
			boolean addMissingOKFile) {
		this(input, charsetName, separator, firstLineForColumnLabels, quote, addMissingOKFile);
		// Setting this after loading is enough, because the regex is read only when the batch list
		// is built; null turns the ordering off.
		this.patientFileRegex = patientFileRegex;
	}

	@Override
	protected String rowToFilename(CSVRow row) {
		return row.getValue("filename");
	}
}
