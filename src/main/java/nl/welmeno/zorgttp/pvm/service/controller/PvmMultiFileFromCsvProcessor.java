/*
 * Supplies the file list for multi-file processing by parsing the selected list file as CSV
 * instead of reading one path per line. Parsing is delegated to a FileListFactory with the
 * charset, separator, quote character and header-line flag held here. The defaults are UTF-8,
 * semicolon, double quote and a header line. Directory scanning and running each file stay in the
 * superclass.
 */
package nl.welmeno.zorgttp.pvm.service.controller;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.welmeno.zorgttp.pvm.xml.route.iqvia.ChimiOkFileListFactory;

public class PvmMultiFileFromCsvProcessor extends PvmMultiFileProcessor {

	private String charsetName = "UTF-8";//$NON-NLS-1$
	private String separator = ";";//$NON-NLS-1$
	private boolean firstLineForColumnLabels = true;
	private String quote = "\"";//$NON-NLS-1$

	private FileListFactory factory = new ChimiOkFileListFactory();

	@Override
	protected java.util.List<File> readFileList(File input)
			throws TechErrorException {
		// The superclass calls this only when the selection is not an existing directory. The
		// factory decides which column holds the file paths.
		return factory.readFileList(input, this.charsetName, this.separator,
				this.quote, this.firstLineForColumnLabels);
	}

	// ///////// setters and getters

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public boolean isFirstLineForColumnLabels() {
		return firstLineForColumnLabels;
	}

	public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
		this.firstLineForColumnLabels = firstLineForColumnLabels;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public FileListFactory getFactory() {
		return factory;
	}

	public void setFactory(FileListFactory factory) {
		this.factory = factory;
	}

	/**
	 * Implementations turn a delimited list file into the files to process and wrap read failures
	 * in TechErrorException.
	 */
	public interface FileListFactory {

		public List<File> readFileList(File input, String charsetName,
				String separator, String quote, boolean firstLineForColumnLabels)
				throws TechErrorException;
	}

}
