package nl.dorvolio.zorgttp.pvm.service.reportgen;

import java.io.File;

/**
 * The reports of a run: the full report, kept beside the input, and the report header (without offending data),
 * which may go into the outgoing zip.
 */
public class ResultingReport {
	private final File report;
	private final File reportHeader;

	/**
	 * Neither file is checked here; the getters give back exactly what was passed in, null
	 * included.
	 */
	public ResultingReport(File report, File reportHeader) {
		this.report = report;
		this.reportHeader = reportHeader;
	}

	public File getReport() {
		return report;
	}

	public File getReportHeader() {
		return reportHeader;
	}
}
