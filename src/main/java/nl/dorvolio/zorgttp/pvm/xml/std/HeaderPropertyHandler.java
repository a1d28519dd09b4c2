package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;

/**
 * Classes that implement this interface are able to receive header information during 
 * the processing of input files.
 */
public interface HeaderPropertyHandler {
    /**
	 * Called when a header property is detected during the processing of an
	 * input file.
	 * 
	 * @param headerPropertyName
	 *            the header property name
	 * @param headerPropertyValue
	 *            the header property value
	 * @param result
	 *            the processing result the header can be written to
	 */
	void handleHeaderProperty(String headerPropertyName, String headerPropertyValue, ProcessingResult result);

}
