/*
 * Builds an XML event reader by merging a Velocity template over rows that a subclass provides.
 * createXMLEventReader sets the progress message, asks createIterator for the rows, and renders
 * the template into a temp file. It then opens that file with inputFactory. Setters configure the
 * template, charsets, engine properties, extra context entries and temp directory. Any merge
 * failure is logged, mergeTemplate returns null, and createXMLEventReader then returns null
 * instead of throwing.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public abstract class AbstractVelocityApplier implements ZorgTTPXMLInputFactory {

	private static final Logger LOGGER = Logger.getLogger(AbstractVelocityApplier.class);

	private static final String DEFAULT_CHARSET_VELOCITY_TEMPLATE = "UTF-8";

	private Translator translator;
	private Map<String, Object> velocityContributions = new HashMap<String, Object>();
	/**
	 * A blank value means the writer uses the platform default, and the context reports the
	 * default charset's name.
	 */
	private String charsetXMLResult = "";
	private WorkingDirService workingDirService;
	/**
	 * Reads the merged temp file back; it can be replaced through its setter.
	 */
	private ZorgTTPXMLInputFactory inputFactory = new FileZorgTTPXMLInputFactory();
	/**
	 * A new engine is initialised with these properties on every merge.
	 */
	private Properties velocityProperties = new Properties();
	private String templateFile;
	/**
	 * A blank value is overwritten with UTF-8 at the first merge and stays so afterwards.
	 */
	private String charsetVelocityTemplate = "";
	/**
	 * A translator key, not display text.
	 */
	private String progressTrackerMessage = "velocityApplier.mergingTemplate";
	/**
	 * File.createTempFile rejects prefixes shorter than three characters.
	 */
	private String tempFilePrefix = "vm-";

	protected abstract Object createIterator(File inputFile);
	
	protected Map<String, Object> getVelocityApplierSpecificContextProperties(Object iterator) {
		// Delegating to the older spelling keeps subclasses that override either method working.
		// Its entries are added last, so they override "rows" and "charsetXMLResult".
		return getVelicityApplierSpecificContextProperties(iterator);
	}
	
	@Deprecated
	protected Map<String, Object> getVelicityApplierSpecificContextProperties(Object iterator) {
		return new HashMap<String, Object>();
	}

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		// A non-null tracker needs translator set, since the message is looked up through it.
		updateProgressTrackerMessage(tracker);
		File result = mergeTemplate(createIterator(input));
		return result == null ? null : inputFactory.createXMLEventReader(result, tracker);
	}

	private void updateProgressTrackerMessage(ProgressTracker tracker) {
		if (tracker != null) {
			tracker.setDeterministic(false);
			tracker.setMessage(translator.getText(progressTrackerMessage));
		}
	}

	/**
	 * Every exception is caught here and turned into null after logging, so callers must check for
	 * null.
	 */
	public File mergeTemplate(Object iterator) {
		try {
			LOGGER.info("Started merging template '" + templateFile + "'.");
			LOGGER.debug("configured charset velocityTemplate: " + charsetVelocityTemplate);
			LOGGER.debug("configured charset xmlOutput: " + charsetXMLResult);

			// Must run before the merge, which passes this charset to Velocity.
			updateCharsetVelocityTemplate();

			final VelocityContext ctx = createVelocityContext(iterator);

			final VelocityEngine ve = new VelocityEngine();
			ve.init(velocityProperties);

			final File xmlFile = createTempfile();
			// The writer is closed by doMergeTemplate, in its finally block.
			final Writer writer = createResultWriter(xmlFile, charsetXMLResult);
			// On failure the temp file still exists; deleteOnExit removes it when the JVM exits.
			if(! doMergeTemplate(ctx, ve, writer)) {
				return null;
			}
			return xmlFile;
		} catch (IOException ioe) {
			LOGGER.error(ioe + " I/O Exception in template " + templateFile, ioe);
			return null;
		} catch (TechErrorException tee) {
			LOGGER.error(tee + " Technical Error Exception in template " + templateFile, tee);
			return null;
		} catch (Exception exc) {
			LOGGER.error(exc + " Exception in template " + templateFile, exc);
			return null;
		}

	}

	/**
	 * Only missing-template and syntax errors are caught here and reported as false. Other
	 * Velocity or I/O errors go up to mergeTemplate's catch blocks, and the writer is closed in
	 * every case.
	 */
	private boolean doMergeTemplate(VelocityContext ctx, VelocityEngine ve, Writer writer) throws IOException {
		boolean success = false;
		try {
			ve.mergeTemplate(templateFile, charsetVelocityTemplate, ctx, writer);
			writer.flush();
			LOGGER.info("Finished merging template file.");
			success = true;
		} catch (ResourceNotFoundException rnfe) {
			LOGGER.error(rnfe + " Cannot find template " + templateFile, rnfe);
		} catch (ParseErrorException pee) {
			LOGGER.error(pee + " Syntax error in template " + templateFile);
		} finally {
			writer.close();
		}
		return success;
	}

	private VelocityContext createVelocityContext(Object iterator) {
		// Copies the contributions so the configured map is never changed. A contribution named
		// "rows" is replaced by the iterator.
		Map<String, Object> contextProperties = new HashMap<String, Object>(velocityContributions);
		contextProperties.put("rows", iterator);
		// Blank gives the platform default name; "utf-8" becomes "UTF-8".
		contextProperties.put("charsetXMLResult", StringUtils.upperCase(StringUtils.isBlank(charsetXMLResult) ? Charset.defaultCharset().name() : charsetXMLResult));
		contextProperties.putAll(getVelocityApplierSpecificContextProperties(iterator));
		return new VelocityContext(contextProperties);
	}

	protected Writer createResultWriter(File file, String charsetName) throws IOException {
		Writer fileWriter;
		// A blank name uses FileWriter and the platform charset. An unknown name throws
		// UnsupportedEncodingException, an IOException that mergeTemplate catches.
		if (StringUtils.isBlank(charsetName)) {
			fileWriter = new FileWriter(file);
		} else {
			fileWriter = new OutputStreamWriter(new FileOutputStream(file), charsetName);
		}
		return new BufferedWriter(fileWriter);
	}

	private void updateCharsetVelocityTemplate() {
		if (StringUtils.isBlank(charsetVelocityTemplate)) {
			charsetVelocityTemplate = DEFAULT_CHARSET_VELOCITY_TEMPLATE;
			LOGGER.debug("no velocity template charset configured, using default: " + DEFAULT_CHARSET_VELOCITY_TEMPLATE);
		}
	}

	protected File createTempfile() throws TechErrorException, IOException {
		// A null directory makes createTempFile use the system temp directory.
		final File dir = workingDirService == null ? null : workingDirService.getWorkingDir();
		final File tmpFile = File.createTempFile(tempFilePrefix, ".xml", dir);
		tmpFile.deleteOnExit();
		return tmpFile;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	public void setVelocityContributions(Map<String, Object> contributions) {
		// Kept by reference and copied on each merge.
		this.velocityContributions = contributions;
	}

	public void setCharsetXMLResult(String charsetXMLResult) {
		this.charsetXMLResult = charsetXMLResult;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		this.inputFactory = inputFactory;
	}

	public void setVelocityProperties(Properties velocityProperties) {
		this.velocityProperties = velocityProperties;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public void setCharsetVelocityTemplate(String charsetVelocityTemplate) {
		this.charsetVelocityTemplate = charsetVelocityTemplate;
	}

	public void setProgressTrackerMessage(String progressTrackerMessage) {
		this.progressTrackerMessage = progressTrackerMessage;
	}

	public void setTempFilePrefix(String tempFilePrefix) {
		this.tempFilePrefix = tempFilePrefix;
	}

}
