/*
 * Bundles several SAX parse errors into one exception that carries the first error's message,
 * position and the total count. It also keeps the full list for callers that report each error.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXParseException;

public class MultipleSAXParseErrorsException extends SAXParseException {

	private List<SAXParseException> saxParseExceptionList;
	
	private MultipleSAXParseErrorsException(SAXParseException spe, int count) {
		// For three errors the message ends in " There are 3 errors.".
		super(spe.getMessage() + " There are " + count + " errors.",
				spe.getPublicId(), spe.getSystemId(), spe.getLineNumber(), 
				spe.getColumnNumber());
		saxParseExceptionList = new ArrayList<SAXParseException>();
	}
	public MultipleSAXParseErrorsException(List<SAXParseException> list) throws SAXParseException {
		// An empty list fails here on get(0).
		this(list.get(0),list.size());
		saxParseExceptionList.addAll(list);
		// A single error is thrown as itself instead of being wrapped.
		if (list.size() == 1) throw list.get(0);
	}
	public List<SAXParseException> getListOfSaxParseExceptions() {
		return Collections.unmodifiableList(saxParseExceptionList);
	}
	
}
