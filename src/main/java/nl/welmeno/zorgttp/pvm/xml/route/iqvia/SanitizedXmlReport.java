/*
 * Loads an XML report through the parent class, then walks from the root through ProcessingResult,
 * Validation and Details and removes the OffendingData elements found under Details from the
 * in-memory document. Both constructors run this removal right after the parent has built the
 * document.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SanitizedXmlReport extends XmlReportFile {
	private static Log LOGGER = LogFactory.getLog(SanitizedXmlReport.class);

	public SanitizedXmlReport(File f) {
		super(f);
		sanitize();
	}

	public SanitizedXmlReport(String xml) {
		super(xml);
		sanitize();
	}

	private void sanitize() {
		Element root = document.getDocumentElement();
		Node node = childByName(root, "ProcessingResult");
		LOGGER.debug("node: " + node.toString());
		Element processingResult = (Element) node;

		Element validation = childByName(processingResult, "Validation");
		LOGGER.debug("node: " + validation);

		Element details = childByName(validation, "Details");
		// A report without a Details element has nothing to strip and is left unchanged.
		if (details == null) {
			return;
		}

		NodeList offendingData = details.getElementsByTagName("OffendingData");

		// the node list is live, so remove from the end
		for (int i = offendingData.getLength() - 1; i >= 0; i--) {
			Node item = offendingData.item(i);
			LOGGER.debug("node: " + item);
			try {
				item.getParentNode().removeChild(item);
			} catch (DOMException domException) {
				LOGGER.error("Removing node: " + item + " failed: " + domException.getMessage());
				LOGGER.debug("Exception", domException);
			}
		}
	}

}
