package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML report of a run (root, then ProcessingResult/Validation/Details) read into a DOM.
 */
public class XmlReportFile {

	protected Document document;

	public XmlReportFile(File f) {
		try {
			document = newBuilder().parse(f);
		} catch (Exception e) {
			// Any parse or I/O failure becomes an IllegalArgumentException, with the cause kept.
			throw new IllegalArgumentException("Could not read report " + f, e);
		}
	}

	public XmlReportFile(String xml) {
		try {
			document = newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not read report", e);
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		// A new factory is made on every call instead of using XMLFactoryCache, so this builder is
		// not namespace aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * @return the first child element of parent with that name, or null (also when parent is null).
	 */
	public Element childByName(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// getNodeName includes any prefix, so a prefixed element only matches its prefixed
			// name.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * @return the report as XML text without XML declaration, to be placed inside another document.
	 */
	public String asText() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without the declaration, the text can be embedded; a declaration is not allowed
			// inside another document.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(text));
			return text.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Could not write report", e);
		}
	}
}
