/*
 * Carries the outcome of a failed upload: the validation and sending result codes, an error
 * message, the report's location and content, and the application version. The content is read and
 * written as "report". Its encoding defaults to "base64", and toString shows only the version, the
 * two codes and the location, leaving out the report body and the error message.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import org.apache.commons.lang.builder.ToStringBuilder;

public class FailureInformationBean {
	private int validationResult;
	private String uploadErrorMessage;
	private int sendingResult;
	private String reportLocation;
	private String reportContent;
	private String appVersion;
	/**
	 * Only a label stored beside the content; the bean itself does not encode or decode anything.
	 */
	private String reportEncoding = "base64";

	public String getReport() {
		return reportContent;
	}

	public void setReport(String report) {
		this.reportContent = report;
	}

	public void setReportEncoding(String reportEncoding) {
		this.reportEncoding = reportEncoding;
	}

	public String getReportEncoding() {
		return reportEncoding;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(String reportLocation) {
		this.reportLocation = reportLocation;
	}

	public void setValidationResult(int validationResult) {
		this.validationResult = validationResult;
	}

	public int getValidationResult() {
		return validationResult;
	}

	public void setSendingResult(int sendingResult) {
		this.sendingResult = sendingResult;
	}

	public int getSendingResult() {
		return sendingResult;
	}

	public void setUploadErrorMessage(String uploadErrorMessage) {
		this.uploadErrorMessage = uploadErrorMessage;
	}

	public String getUploadErrorMessage() {
		return uploadErrorMessage;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}
	
	@Override
	public String toString() {
		// The short labels keep the output compact: pvm is the app version, vr and sr the two
		// result codes, rl the report location.
		return new ToStringBuilder(this).append("pvm:", appVersion).append("vr:", validationResult).append("sr:", sendingResult).append("rl:", reportLocation).toString();
	}

}
