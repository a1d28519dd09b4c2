/*
 * Turns a failed input into a small XML document that the standard file-based reader can parse.
 * The failure details come from the FailureInformationService, are written into a temporary file
 * by filling placeholders in the template, and that file is handed to FileZorgTTPXMLInputFactory.
 * The report, if any, becomes a report element inside the Header.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.FileWriter;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FailureMessageInputFactory implements ZorgTTPXMLInputFactory {
	private final static Logger LOGGER = Logger.getLogger(FailureMessageInputFactory.class);
	FailureInformationService informationService;
	FileZorgTTPXMLInputFactory fif = new FileZorgTTPXMLInputFactory();
	String template = "<?xml version='1.0' ?>\n"
			+ "<ZorgTTP>\n"
			+ "<PVM>\n"
			+ "	<Header inputType='client_side_failure' file='FILE_PATH'>\n"
			+ "		<appInfo version='APPINFO_VERSION' />\n"
			+ "		REPORT_ELEMENT\n"
			+ "	</Header>\n"
			+ "</PVM>\n"
			+ "</ZorgTTP>\n";

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
	    // The information service must be set before this call, since writeFailureMessage calls it
	    // directly.
	    return fif.createXMLEventReader(writeFailureMessage(input, informationService), tracker);
	}

	protected File writeFailureMessage(File input, FailureInformationService informationService) throws Exception {
		FailureInformationBean info = informationService.getFailureInformation(input);
		LOGGER.info("info=" + info.toString());
	    File tmp = File.createTempFile("zorgttp_fail_", ".xml");
	    // The temporary file is removed only when the JVM exits, so it outlives the returned
	    // reader.
	    tmp.deleteOnExit();
		FileWriter writer = new FileWriter(tmp);
		String text = template;
		// The report placeholder is filled last, so placeholder text inside report content is
		// never replaced. StringUtils.replace leaves the text unchanged when the replacement is
		// null, so a null app version leaves "APPINFO_VERSION" in place.
		text = StringUtils.replace(text, "APPINFO_VERSION", info.getAppVersion());
		text = StringUtils.replace(text, "FILE_PATH", StringEscapeUtils.escapeXml10(input.getPath()));
		text = StringUtils.replace(text, "REPORT_ELEMENT", reportElement(info.getReport(), info.getReportEncoding(), info.getReportLocation()));

		writer.write(text);
		writer.close();
		return tmp;
	}

	/**
	 * A null content, as produced when no report could be read, gives an empty string, so the
	 * Header then holds no report element at all.
	 */
	protected String reportElement(String content, String encoding, String location) {
		if (content != null) {
			StringBuilder buf = new StringBuilder();
			buf.append("<report encoding='" + encoding +"' location='" + StringEscapeUtils.escapeXml10(location) + "'>\n");
			buf.append(content);
			content = null;
			buf.append("\n</report>");
			return buf.toString();
		}
		return "";
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setInformationService(FailureInformationService informationService) {
		this.informationService = informationService;
	}
}
