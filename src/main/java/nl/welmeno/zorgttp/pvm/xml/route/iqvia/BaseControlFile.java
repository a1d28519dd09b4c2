/*
 * Reads a control CSV whose rows each name a file, resolves those names next to the control file,
 * and returns the result as a batch list. readCsvContent, called by the main constructor, loads
 * all rows. It marks content valid only if at least one row was read and the input closed without
 * IOException; getBatchContent throws otherwise. The list is stably sorted so names matching the
 * patient regex come first. The control file itself is appended unless already listed or
 * addMissingOK is false. Subclasses choose which column holds the filename.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRow;
import nl.dorvolio.zorgttp.pvm.xml.conversion.CSVRowIteratorImpl;

class BaseControlFile {
	/**
	 * Case-insensitive; matches any name containing "_patient_".
	 */
	public static final String DEFAULT_PATIENT_FILE_REGEX = "(?i).*_patient_.*";
	boolean contentValid = false;
	List<CSVRow> rows = new ArrayList<>();
	File me;
	String patientFileRegex = DEFAULT_PATIENT_FILE_REGEX;
	boolean addMissingOK = true;
	/**
	 * Lower rank sorts first, so with 0 and 9 patient files precede the rest.
	 */
	private int patientFileRank;
	private int otherFileRank;

	{
		patientFileRank = 0;
		otherFileRank = 9;
	}

	/**
	 * Leaves no rows and contentValid false, so getBatchContent throws until readCsvContent has
	 * run.
	 */
	BaseControlFile() {
		// NOP
	}

	public BaseControlFile(File input, String charsetName, String separator,
			final boolean firstLineForColumnLabels, String quote,
			final boolean addMissingOKFile) {
		this.me = input;
		this.addMissingOK = addMissingOKFile;
		readCsvContent(input, charsetName, separator, firstLineForColumnLabels,
				quote, addMissingOKFile);
	}

	protected void readCsvContent(File input, String charsetName,
			String separator, final boolean firstLineForColumnLabels,
			String quote, boolean addMissingOKFile) {
		this.me = input;
		this.addMissingOK = addMissingOKFile;
		CSVRowIteratorImpl rows = new CSVRowIteratorImpl(input, charsetName,
				true);
		try {
			rows.setSeparator(separator);
			rows.setQuote(quote);
			rows.setFirstLineForColumnLabels(firstLineForColumnLabels);
			// Rows are appended to the field, so a second read adds to the rows already loaded.
			while (rows.hasNext()) {
				this.rows.add(rows.next());
			}
		} finally {
			try {
				rows.closeCsvInput();
				// Runs even when reading threw; that exception still propagates after the input is
				// closed.
				contentValid = !this.rows.isEmpty();
			} catch (IOException ioe) {
				contentValid = false;
			}
		}

	}

	public List<File> getBatchContent() {

		if (!contentValid)
			throw new IllegalStateException("Malformed content in "
					+ (me != null ? me.getPath() : "[null]"));

		List<File> r = new ArrayList<>();
		for (CSVRow row : rows) {
			// Rows without a filename are skipped.
			final File f = rowToFile(row);
			if (f != null)
				r.add(f);
		}
		return reviewedFileList(r);
	}

	protected List<File> reviewedFileList(List<File> files) {
		// pull files matching the patient file pattern to the top
		if (patientFileRegex != null)
			Collections.sort(files, createComparator(patientFileRegex,
					getPatientFileRank(), getOtherFileRank()));
		// A name-only match counts, so a listed file with the control file's name in another
		// directory stops it being appended.
		boolean includesControl = false;
		for (File f : files) {
			if (f.getName().equals(me.getName()) || f.equals(me))
				includesControl = true;
		}
		if (!includesControl && addMissingOK)
			files.add(me);
		return files;
	}

	protected Comparator<File> createComparator(final String patientFileRegex,
			final int patientFileRank, final int defaultRank) {
		return new Comparator<File>() {
			Pattern pattern = Pattern.compile(patientFileRegex);

			@Override
			public int compare(File f1, File f2) {
				int rank1 = rank(f1.getName());
				int rank2 = rank(f2.getName());
				// Subtraction is safe here while ranks stay small.
				return rank1 - rank2;
			}

			private int rank(String filename) {
				return pattern.matcher(filename).matches() ? patientFileRank
						: defaultRank;
			}
		};
	}

	protected File rowToFile(CSVRow row) {
		final String filename = rowToFilename(row);
		if (filename == null)
			return null;
		File f = new File(filename);
		// Prefers the sibling of the control file. The plain path is kept only when it exists and
		// the sibling does not. For example, "a.csv" becomes "<control dir>/a.csv" unless only the
		// plain "a.csv" exists.
		if (me.getParentFile() != null) {
			File pf = new File(me.getParentFile(), filename);
			if (pf.exists() || !f.exists())
				f = pf;
		}
		return f;
	}

	/**
	 * With this default every row is skipped, so the batch holds at most the control file.
	 */
	protected String rowToFilename(CSVRow row) {
		// overridden in sub-classes
		return null;
	}

	public void setPatientFileRank(int patientFileRank) {
		this.patientFileRank = patientFileRank;
	}

	public void setOtherFileRank(int otherFileRank) {
		this.otherFileRank = otherFileRank;
	}

	public int getOtherFileRank() {
		return otherFileRank;
	}

	public int getPatientFileRank() {
		return patientFileRank;
	}
}
