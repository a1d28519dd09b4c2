/*
 * Makes each of five XML factories on the first call to its getter and returns that same instance
 * afterwards. Every getter is synchronized on the class, so two threads never make two instances
 * of a factory. Only the output factory and the document builder factory get extra settings.
 */
package nl.dorvolio.zorgttp.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;

/**
 * The XML factories of the program, made once and shared; callers must not change them.
 */
public final class XMLFactoryCache {
	private static XMLInputFactory xmlInputFactory;
	private static XMLOutputFactory xmlOutputFactory;
	private static XMLEventFactory xmlEventFactory;
	private static TransformerFactory transformerFactory;
	private static DocumentBuilderFactory documentBuilderFactory;

	private XMLFactoryCache() {
	}

	public static synchronized XMLInputFactory getXMLInputFactory() {
		if (xmlInputFactory == null) {
			xmlInputFactory = XMLInputFactory.newInstance();
		}
		return xmlInputFactory;
	}

	public static synchronized XMLOutputFactory getXMLOutputFactory() {
		if (xmlOutputFactory == null) {
			xmlOutputFactory = XMLOutputFactory.newInstance();
			// Other StAX implementations skip this block, because setting a property they do not
			// support is rejected.
			if (xmlOutputFactory.isPropertySupported("com.ctc.wstx.outputValidateStructure")) {
				// Woodstox: text outside a root element is allowed (DISXMLProcessor writes lines of text only)
				xmlOutputFactory.setProperty("com.ctc.wstx.outputValidateStructure", Boolean.FALSE);
				// This also stops Woodstox from adding end elements the caller did not write.
				xmlOutputFactory.setProperty("com.ctc.wstx.automaticEndElements", Boolean.FALSE);
			}
		}
		return xmlOutputFactory;
	}

	public static synchronized XMLEventFactory getXMLEventFactory() {
		if (xmlEventFactory == null) {
			xmlEventFactory = XMLEventFactory.newInstance();
		}
		return xmlEventFactory;
	}

	public static synchronized TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
		}
		return transformerFactory;
	}

	public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
		if (documentBuilderFactory == null) {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Set only at creation, so every caller of this shared factory gets namespace-aware
			// parsing.
			documentBuilderFactory.setNamespaceAware(true);
		}
		return documentBuilderFactory;
	}
}
