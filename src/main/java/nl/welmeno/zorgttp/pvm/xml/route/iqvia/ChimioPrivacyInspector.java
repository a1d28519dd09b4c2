/*
 * Chooses the sensitive strings to look for in a record. If the record carries the MRN key, the
 * parent's selection is used. Otherwise, if it carries the hash key, its value is looked up as a
 * patient id in a separate patient CSV, and the matching row's IPP becomes the only sensitive
 * string. Returns null when neither key is present, no patient file is configured or readable, or
 * no row matches.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowIteratorImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChimioPrivacyInspector extends PrivacyInspector {
	private static Log LOGGER = LogFactory.getLog(ChimioPrivacyInspector.class);
	private String charsetName = "UTF-8";
	private String separator = ";";
	private boolean firstLineForColumnLabels = true;
	private String quote = "\"";
	private String pathToPatientFile = null;
	/**
	 * Key in the source values whose value is compared with the patient file's csvLabelID column.
	 */
	private String ippLabel = "hash_0";
	private String mrnLabel = "mrn";
	private String csvLabelID = "pat_id";
	private String csvLabelIPP = "pat_ipp";

	@Override
	protected Set<String> sensitiveStrings(Map<String, String> sourceValues) {

		if (sourceValues.containsKey(mrnLabel)) {
			return super.sensitiveStrings(sourceValues);
		}

		{
			final String key = ippLabel;
			if (sourceValues.containsKey(key)) {
				final String pat = sourceValues.get(key);
				// The patient file is read again on every call.
				return retrievePatientSensitiveStrings(getPatientFile(), pat);
			}
		}
		return null;
	}

	private Set<String> retrievePatientSensitiveStrings(File patientFile, String pat) {

		if (patientFile == null || !patientFile.exists() || !patientFile.canRead()) {
			return null;
		}
		
		CSVRowIteratorImpl rows = new CSVRowIteratorImpl(getPatientFile(), charsetName, true);
		rows.setQuote(quote);
		rows.setSeparator(separator);
		final HashSet<String> result = new HashSet<>();
		try {
			rows.setSeparator(separator);
			rows.setQuote(quote);
			rows.setFirstLineForColumnLabels(firstLineForColumnLabels);
			while (rows.hasNext()) {
				CSVRow row = rows.next();
				// Stops at the first matching row; later rows with the same id are ignored.
				if (pat.equals(row.getValue(csvLabelID))) {
					String ipp = row.getValue(csvLabelIPP);
					// An IPP of four characters or fewer is dropped, so "1234" returns an empty
					// set while "12345" returns {"12345"}.
					if (ipp != null && ipp.length()>4)
						result.add(ipp);
					return result;
				}
			}
		} finally {
			// Close errors are only logged and never reach the caller.
			try {rows.closeCsvInput();} catch (IOException ioe) {LOGGER.error("Huh?!", ioe);}
		}
		// Null here means no row matched, which differs from the empty set returned for a short
		// IPP.
		return null;
	}

	private File getPatientFile() {
		if (pathToPatientFile == null)
			return null;
		return new File(pathToPatientFile);
	}

	public void setPathToPatientFile(String pathToPatientFile) {
		this.pathToPatientFile = pathToPatientFile;
	}

	public void setCsvLabelID(String csvLabelID) {
		this.csvLabelID = csvLabelID;
	}

	public void setCsvLabelIPP(String csvLabelIPP) {
		this.csvLabelIPP = csvLabelIPP;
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

	public void setIppLabel(String ippLabel) {
		this.ippLabel = ippLabel;
	}

	public void setMrnLabel(String mrnLabel) {
		this.mrnLabel = mrnLabel;
	}

}
