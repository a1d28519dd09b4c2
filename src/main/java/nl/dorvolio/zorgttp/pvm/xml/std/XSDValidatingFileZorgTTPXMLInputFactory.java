/*
 * Checks an input file against an XSD and then delegates reader creation to a wrapped factory,
 * which by default reads files. The check runs only when both the file and the XSD path are set.
 * Errors and fatal errors are collected and, if there are any, thrown together as one
 * MultipleSAXParseErrorsException; warnings are ignored. While the check runs, the progress
 * tracker is set to non-deterministic and shows a translated status message.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.validation.MultipleSAXParseErrorsException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementation that decorates the file input factory with validation by
 * an XML Schema Definition (XSD).
 * 
 */
public class XSDValidatingFileZorgTTPXMLInputFactory implements ZorgTTPXMLInputFactory {

	public static final String MESSAGE_KEY_VALIDATING = "pvm.xsd.validating";
	public static final String MESSAGE_KEY_VALIDATION_PASSED = "pvm.xsd.validation.passed";

	/** Configuration item for the location of the XSD file; validation is skipped when not set. */
	private String pathToXSD = null;
	/** For descriptions. */
	private Translator translator;
	/** Decoration pattern. */
	private ZorgTTPXMLInputFactory delegate = new FileZorgTTPXMLInputFactory();
	
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		if (input != null && pathToXSD != null) {
			validate(input, pathToXSD, tracker);
		}
		return delegate.createXMLEventReader(input, tracker);
	}

	/**
	 * The tracker's earlier deterministic flag is restored in finally, whether the check passes or
	 * throws. The passed message is shown only after the collected errors have been checked.
	 */
	void validate(File input, String pathToXSD, ProgressTracker tracker) throws SAXException, IOException {
		boolean trackerDeterministic = true;
		ErrorCollector errorCollector = new ErrorCollector();
		try {
			if (tracker != null) {
				trackerDeterministic = tracker.isDeterministic();
				tracker.setDeterministic(false);
				// The translator must be set whenever a tracker is given, since it is used here
				// without a null check.
				tracker.setMessage(translator.getText(MESSAGE_KEY_VALIDATING));
			}

			SchemaFactory factory = 
					SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Source schemaFile = new StreamSource(new File(pathToXSD));
			Schema schema = factory.newSchema(schemaFile);
			Validator validator = schema.newValidator();
			// do not resolve external DTDs/entities referenced from the input file
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setErrorHandler(errorCollector);
			// The collector keeps recoverable errors without throwing, so validation continues and
			// a single run can report several errors.
			validator.validate(new StreamSource(input));
		
		} catch (SAXParseException e) {
			errorCollector.throwIncaseOfErrors();
			throw e;
		} finally {
			if (tracker != null) {
				tracker.setDeterministic(trackerDeterministic);
			}
		}
		errorCollector.throwIncaseOfErrors();
		if (tracker != null) {
			tracker.setMessage(translator.getText(MESSAGE_KEY_VALIDATION_PASSED));
		}
	}

	public void setPathToXSD(String pathToXSD) {
		this.pathToXSD = pathToXSD;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	public void setDelegate(ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}
	
	private static class ErrorCollector implements ErrorHandler {

		private List<SAXParseException> exceptionList = new ArrayList<SAXParseException>();

		/**
		 * Warnings are dropped and never fail validation.
		 */
		public void warning(SAXParseException exception) throws SAXException {
			
		}

		public void error(SAXParseException exception) throws SAXException {
			exceptionList.add(exception);
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			exceptionList.add(exception);
		}

		public List<SAXParseException> getExceptionList() {
			return this.exceptionList;
		}
		
		public void throwIncaseOfErrors() throws SAXParseException {
			if(!exceptionList.isEmpty()) {
				throw new MultipleSAXParseErrorsException(getExceptionList());
			}
		}
	}
}
