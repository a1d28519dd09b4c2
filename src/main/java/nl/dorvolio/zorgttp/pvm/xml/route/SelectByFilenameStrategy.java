package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.apache.log4j.Logger;

/**
 * Selection of input factory on filename
 */
public class SelectByFilenameStrategy 
	implements AllFilesInZipInputFactory.InputFactorySelectionStrategy {

	private static final
	Logger LOGGER = Logger.getLogger(SelectByFilenameStrategy.class);

	private ZorgTTPXMLInputFactory defaultInputFactory = null;
	/**
	 * When toLowerCase is on, only the filename is lowercased and map keys are not, so keys need
	 * to be lowercase to match.
	 */
	private Map<String , ZorgTTPXMLInputFactory> inputFactories = new HashMap<String, ZorgTTPXMLInputFactory>();
	private boolean toLowerCase = true;



	@Override
	public ZorgTTPXMLInputFactory selectInputFactory(File file) {
		// Only the last path element is used, so the directory never affects the choice.
		String filename = file.getName();
		
		// downconvert so we do not have to worry about upper / lowercase
		if ( toLowerCase ) {
			// This uses the default locale's case rules.
			filename = filename.toLowerCase();
		}

		String key = convertfilenameToKey(filename);
		ZorgTTPXMLInputFactory factory = inputFactories.get(key);

		// default if we don't have a factory yet
		if ( factory == null && defaultInputFactory != null ) {
			LOGGER.info( "Selecting default for " + file );
			factory = defaultInputFactory;
		}

		// This is null when no key matches and no default is set.
		return factory;
	}

	/**
	 * convert the full filename to a string that is used to index the map of 
	 * input factories per filename.
	 * @param name the filename to be converted into a key for the map
	 * @return a key that indexes the map of input factories
	 */
	protected String convertfilenameToKey(String name) {
		return name;
	}

	public void setInputFactories(
			Map<String, ZorgTTPXMLInputFactory> inputFactories) {
		this.inputFactories = inputFactories;
	}

	public void setDefaultInputFactory(ZorgTTPXMLInputFactory defaultInputFactory) {
		this.defaultInputFactory = defaultInputFactory;
	}
	
	public void setToLowerCase(boolean toLowerCase) {
		this.toLowerCase = toLowerCase;
	}

}
