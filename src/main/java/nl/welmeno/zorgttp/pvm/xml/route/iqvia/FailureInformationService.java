package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

/**
 * Builds a FailureInformationBean from a group report file.
 */
public interface FailureInformationService {

	/** retrieve data from failure report
	 * @param groupReportPortalFile
	 *            report file
	 * @return parsed report information */
	public abstract FailureInformationBean getFailureInformation(
			File groupReportPortalFile);
}
