/*
 * Supplies PvmMultiFileFromCsvProcessor with its file list by reading the CSV as a
 * ZenzyControlFile, with addMissingOKFile enabled, and returning its batch content.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.welmeno.zorgttp.pvm.service.controller.PvmMultiFileFromCsvProcessor;

public class ZenzyControlFileListFactory implements PvmMultiFileFromCsvProcessor.FileListFactory {

	@Override
	public List<File> readFileList(File input, String charsetName, String separator, String quote, boolean firstLineForColumnLabels) throws TechErrorException {
		try {
			return new ZenzyControlFile(input, charsetName, separator,
					firstLineForColumnLabels, quote, true).getBatchContent();
		} catch (RuntimeException rte) {
			// Any runtime failure while reading becomes a TechErrorException whose message starts
			// with "No files to process".
			throw new TechErrorException("No files to process: " + rte.getMessage(), rte);
		}
	}

}
