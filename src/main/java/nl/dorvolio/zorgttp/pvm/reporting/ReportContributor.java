package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Map;

/**
 * Adds its part to the context of the report templates.
 */
public interface ReportContributor {

	/**
	 * @param reportContext
	 *            the context of the report, which already holds "errors" and "errorsSummary".
	 * @return the key written, or null when nothing was contributed.
	 */
	String addContribution(Map<String, Object> reportContext);
}
