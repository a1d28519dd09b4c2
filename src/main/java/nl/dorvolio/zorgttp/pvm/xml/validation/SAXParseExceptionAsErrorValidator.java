/*
 * Turns SAX parse exceptions into validation descriptions whose source reference is a formatted
 * file location. It expands a MultipleSAXParseErrorsException into one recorded error per
 * contained exception. create lets the base class build the description and then rebuilds it
 * through the locally held factory with the location substituted. For that reason
 * setValidationDescriptionFactory must be called first.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.BasePVMFileProcessor;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;

import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

public class SAXParseExceptionAsErrorValidator extends BasePVMFileProcessor.DefaultExceptionAsErrorValidator {

	public SAXParseExceptionAsErrorValidator() {
		super.setExceptionClass(SAXParseException.class);
	}

	private static final Logger LOGGER = Logger.getLogger(SAXParseExceptionAsErrorValidator.class);
	
	private ValidationDescriptionFactory factory;
	private ITranslator translator;
	/**
	 * Translation key for a custom location format. The translated text gets the same three
	 * arguments as the default.
	 */
	private String locationKey = "pvm.xsd.error.locationFormat";
	private String defaultLocationFormat = "%2$d:%3$d";
	
	private String formattedLocation(SAXParseException spe) {
		// Without an exception, a system id or a known line number (-1), there is no location to
		// show.
		if (spe == null || spe.getSystemId() == null || spe.getLineNumber() == -1) return "-";
		String fmt = defaultLocationFormat;
		if (translator != null && translator.isTranslationAvailable(locationKey)) {
			fmt = translator.getText(locationKey);
		}
		String location = String.format(fmt,
				spe.getSystemId(),
				spe.getLineNumber(),
				spe.getColumnNumber());
		LOGGER.debug("Reporting location [" + location + "] for "+spe.toString());
		return location;
	}
	
	@Override
	public void setValidationDescriptionFactory(
			ValidationDescriptionFactory factory) {
		// The factory is kept in both places: the base class uses its copy, and create needs this
		// one.
		super.setValidationDescriptionFactory(factory);
		this.factory = factory;
	}
	
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	public void setDefaultLocationFormat(String defaultLocationFormat) {
		this.defaultLocationFormat = defaultLocationFormat;
	}
	@Override
	public ValidationDescription create(Exception e) {
		ValidationDescription descr = super.create(e);
		return factory.create(descr.getCode(), descr.getField(), descr.getErrorMsg(), 
				descr.getContent(), this.location(e), descr.isFatal(), descr.getAdditionalSourceRef());
	}

	private String location(Exception e) {
		SAXParseException spe = null;
		if (e instanceof SAXParseException) { spe = (SAXParseException)e; }
		return formattedLocation(spe);
	}

	@Override
	public ValidationDescription addError(ProcessingResult result,
			Exception e) {
		if (e instanceof MultipleSAXParseErrorsException) {
			ValidationDescription valdes = null;
			MultipleSAXParseErrorsException mspe = (MultipleSAXParseErrorsException)e;
			// Each contained exception is recorded separately, and only the last description is
			// returned.
			for (SAXParseException sax : mspe.getListOfSaxParseExceptions()) {
				valdes = super.addError(result,sax);
			}
			return valdes;
		}
		return super.addError(result,e);
	}

}
