/*
 * Builds the failure details sent after a failed upload: the report location, upload message and
 * app version come from the shared WizardState, and createEncodedReport supplies the report
 * itself. The report is returned as a two-slot array, encoding in slot 0 and content in slot 1. An
 * XML report is passed through SanitizedXmlReport as "text/xml", and any other file is sent as
 * Base64. Every case where no report can be sent yields {null, null}, so the report fields stay
 * null.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FailureInformationServiceImpl implements FailureInformationService {
	private static final Logger LOGGER = Logger.getLogger(FailureInformationServiceImpl.class);
	/**
	 * Shared result for "no report"; both the encoding and the content read as null.
	 */
	private static final String[] NULLIES = new String[] {null, null};

	private WizardState wizardState;

	@Override
	public FailureInformationBean getFailureInformation(File input) {
		FailureInformationBean info = new FailureInformationBean();
		info.setReportLocation(wizardState.getReportLocation());
		// Slot 0 holds the encoding label and slot 1 the content; on NULLIES both setters receive
		// null.
		String[] encodedReport = createEncodedReport();
		info.setReport(encodedReport[1]);
		info.setReportEncoding(encodedReport[0]);
		info.setAppVersion(wizardState.getAppInfo().getAppVersion());
		info.setUploadErrorMessage(wizardState.getUploadingMsg());
		return info;
	}

	protected String[] createEncodedReport() {
		if (wizardState == null) {
			return NULLIES;
		}
		String reportLocation = wizardState.getReportLocation();
		if (reportLocation == null) {
			return NULLIES;
		}
		File report = new File(reportLocation);
		// The XML choice is made from the configured path, so it still holds when the "_fif"
		// fallback file is the one read below.
		boolean xmlReport = FilenameUtils.isExtension(reportLocation, new String[] {"xml", "XML"} );
		// A missing, non-file or zero-length report falls back to the same path plus "_fif", but
		// only if that file exists and is not empty.
		if (!report.exists() || !report.isFile() || report.length() == 0) {
			File altReport = new File(reportLocation + "_fif");
			if (altReport.exists() && altReport.isFile() && altReport.length() > 0) {
				report = altReport;
			}
		}
		// Only files of 11 bytes up to 2097151 bytes (just under 2 MiB) are sent; for example, a
		// 10-byte file is logged and skipped.
		if (!report.exists() || !report.isFile() || report.length() <= 10 || report.length() >= (2 * 1024 * 1024)) {
			LOGGER.warn("Not handling report: " + reportLocation + ", " + report.length() + ", " + report.lastModified());
			return NULLIES;
		}
		if (xmlReport) {
			SanitizedXmlReport sanitizedXml = new SanitizedXmlReport(report);
			return new String[] {"text/xml", sanitizedXml.asText()};
		}
		// Non-XML reports are read fully into memory, which the 2 MiB limit above keeps bounded,
		// then Base64-encoded as a single string.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(report) ) {
			IOUtils.copy(in, buf);
		}
		catch (IOException ex) {
			LOGGER.debug("Exception reading report: " + report.getPath() + ", " + report.length() + ", " + report.lastModified());
			return NULLIES;
		}
		return new String[] {"base64", Base64.encodeBase64String(buf.toByteArray()) };
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}
}
