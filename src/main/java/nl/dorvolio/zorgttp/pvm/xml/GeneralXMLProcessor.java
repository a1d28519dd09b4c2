/*
 * Defines a streaming processor that reads ZorgTTP XML as StAX events and writes events to a
 * writer. It also reports output to a PrintWriter, a result object and a progress tracker.
 * Pseudonym generators and record validators are supplied through setters.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;

public interface GeneralXMLProcessor {
	
	/**
	 * A fixed property name in the package's own naming style.
	 */
	public static final String PROGRESS_READER_PROPERTY_NAME = "nl.dorvolio.zorgttp.pvm.xml.reader.progress";
	
	/**
	 * Each QName carries no namespace, so it equals only unqualified element and attribute names.
	 */
	public static final QName ZORGTTP_TAG         = new QName("ZorgTTP");
	public static final QName HEADER_TAG          = new QName("Header");
	public static final QName DATA_TAG            = new QName("Data");
	public static final QName RECORD_TAG          = new QName("Record");
	public static final QName SOURCE_VALUE_TAG    = new QName("sourceValue");
	public static final QName BSN_TAG             = new QName("BSN");
	public static final QName PVM_TAG             = new QName("PVM");
	public static final QName DRM_TAG             = new QName("DRM");
	public static final QName LABEL_ATTRIBUTE     = new QName("label");
	public static final QName SOURCE_REF_ATTRIBUTE= new QName("sourceRef");
	public static final QName TYPE_ATTRIBUTE      = new QName("type");
	
	/**
	 * The StAX and I/O exceptions are passed on to the caller rather than wrapped.
	 */
	public void process(XMLEventReader reader, XMLEventWriter buildTo, PrintWriter out, ProcessingResult processingResult, ProgressTracker progress) throws XMLStreamException, IOException;
	
	public void setPseudonymGenerators(Collection<PseudonymGenerator> pseudonymGenerators);

	public void setValidators(Collection<PseudonimizationRecordContextValidator> validators);
	
}
