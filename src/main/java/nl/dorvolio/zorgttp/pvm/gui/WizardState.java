package nl.dorvolio.zorgttp.pvm.gui;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.core.PvmConfig;

/**
 * The state of one run, shared by the display, the processors and the PVG sender.
 * <p>
 * validationResult: 0 not yet, 1 no errors, 2 errors, 3 fatal errors, 4 technical error.<br>
 * sendingResult: 0 not yet, 1 sent, 2 sending failed, 3 not sent (fatal errors), 4 technical error,
 * 5 not sent (sending switched off), 6 declined by the user.
 */
public class WizardState {
	private PvmConfig appInfo;
	private File selectedFile;
	private String reportLocation;
	private String uploadingMsg;
	/**
	 * 0 means not yet set for both results, which is also the value after the default constructor.
	 */
	private int validationResult;
	private int sendingResult;

	public WizardState() {
	}

	/**
	 * A shallow copy: appInfo and selectedFile refer to the same objects as in the other state.
	 */
	public WizardState(WizardState other) {
		this.appInfo = other.appInfo;
		this.selectedFile = other.selectedFile;
		this.reportLocation = other.reportLocation;
		this.uploadingMsg = other.uploadingMsg;
		this.validationResult = other.validationResult;
		this.sendingResult = other.sendingResult;
	}

	public PvmConfig getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(PvmConfig appInfo) {
		this.appInfo = appInfo;
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	public void setSelectedFile(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(String reportLocation) {
		this.reportLocation = reportLocation;
	}

	public String getUploadingMsg() {
		return uploadingMsg;
	}

	public void setUploadingMsg(String uploadingMsg) {
		this.uploadingMsg = uploadingMsg;
	}

	public int getValidationResult() {
		return validationResult;
	}

	public void setValidationResult(int validationResult) {
		this.validationResult = validationResult;
	}

	public int getSendingResult() {
		return sendingResult;
	}

	public void setSendingResult(int sendingResult) {
		this.sendingResult = sendingResult;
	}
}
