/*
 * Streams a CSV-to-XML template merge through memory instead of a temporary file.
 * createXMLEventReader opens a pipe, stores its writing end in outputs under a "/memory/" key
 * built from the input name, and starts a merge thread. On that thread, createTempfile rebuilds
 * the same key from the thread name, so createResultWriter can find the pipe. The caller meanwhile
 * reads XML events from the other end, without comments and with estimated progress.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CSVMemoryVelocityApplier extends CSVFileVelocityApplier {
	private final static Logger LOGGER = Logger.getLogger(CSVMemoryVelocityApplier.class);
	
	/**
	 * Open pipes keyed by the "/memory/"+input name path; concurrent because the calling thread
	 * adds entries and merge threads remove them.
	 */
	Map<File, OutputStream> outputs = new ConcurrentHashMap<File, OutputStream>();
	/**
	 * Multiplier on the CSV byte length giving the expected XML size for progress; with 10, a
	 * 1,000-byte CSV is expected to yield 10,000 characters.
	 */
	float fileSizeFactor = 10f;
	private boolean debug = false;
	private File debugFile;

	@Override
	public XMLEventReader createXMLEventReader(File input,
			ProgressTracker progressTracker) throws Exception {
		
		CSVRowIterator iterator = createIterator(input);

		// A 2 MiB buffer; the merge thread blocks when it is full until the reader consumes
		// events.
		PipedInputStream in = new PipedInputStream(2097152);
		PipedOutputStream out = new PipedOutputStream(in);
		// Registered before the thread starts, so the pipe is already in the map when the merge
		// thread looks it up.
		outputs.put(new File("/memory/"+input.getName()), out);
		
		Thread t = createThread(input, iterator);
		if(t != null) t.start();

		XMLEventReader delegate = createXMLEventReader(in);
		return new ProgressReportingXMLEventReader(delegate,
				fileSizeFactor * input.length());
	}

	Thread createThread(final File input, final CSVRowIterator iterator) {
		// The "mva-" prefix is four characters long, which createTempfile strips to recover the
		// input name.
		Thread t = new Thread("mva-"+input.getName()) {
			@Override public void run() {
				File result = mergeTemplate(iterator);
				// When the merge is aborted, the pipe is still closed so the reader sees end of
				// stream instead of waiting.
				if( result == null ) {
					LOGGER.error("Aborted template merge for "+input.getAbsolutePath()+".");
					IOUtils.closeQuietly(outputs.remove(new File("/memory/"+input.getName())));
					return;
				}
				LOGGER.debug("Done writing "+result+".");
				try {
					// Closing the writing end ends the reader's input, and removing the entry
					// drops the finished pipe from the map.
					outputs.remove(result).close();
				} catch (IOException e) {
					LOGGER.error("Could not close "+result+", "+e.getMessage(),e);
				}
			};
		};
		// A daemon thread does not keep the JVM running, and its failures go to the creating
		// thread's handler.
		t.setDaemon(true);
		t.setUncaughtExceptionHandler(Thread.currentThread().getUncaughtExceptionHandler());
		return t;
	}

	XMLEventReader createXMLEventReader(PipedInputStream in)
			throws XMLStreamException {
		
		final InputStream is = new BufferedInputStream(in);
		final XMLInputFactory factory = XMLFactoryCache.getXMLInputFactory();
		XMLEventReader delegate = factory.createXMLEventReader(is);	
		delegate=factory.createFilteredReader(delegate, new CommentFilter());
		return delegate;
	}
	
	@Override
	protected File createTempfile()
			throws TechErrorException, IOException {
		// Dropping four characters removes the "mva-" prefix of threads from createThread, giving
		// the key used in createXMLEventReader.
		return new File("/memory/"+Thread.currentThread().getName().substring(4));
	}
	
	@Override
	protected Writer createResultWriter(File file, String charsetName)
			throws IOException {
		LOGGER.debug("Result: " + file);
		OutputStream o = outputs.get(file);
		// Debug mode also copies the output to a real temporary file; if none can be made, writing
		// continues to the pipe only.
		if(isDebug()) {
			try {
				debugFile = super.createTempfile();
				o = new TeeOutputStream(o, new FileOutputStream(debugFile));
				LOGGER.info("Writing output to debug file " + debugFile.getPath());
			}
			catch (TechErrorException e) {
				LOGGER.error("Could not honor request for debug output to file.", e);
			}
		}
		if (StringUtils.isBlank(charsetName)) {
			return new OutputStreamWriter(o);
		}
		return new OutputStreamWriter(o, charsetName);
	}	
	
	
	static class CommentFilter implements EventFilter {
		@Override
		public boolean accept(XMLEvent event) {
			return event.getEventType() != XMLEvent.COMMENT;
		}
	}
	
	static class ProgressReportingXMLEventReader extends
			EventReaderDelegate {
		private float totalFileSize = Float.MAX_VALUE;

		public ProgressReportingXMLEventReader(XMLEventReader reader,
				float totalFileSize) {
			super(reader);
			this.totalFileSize = totalFileSize;
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			if ("nl.dorvolio.zorgttp.pvm.xml.reader.progress".equals(name)) {
				return progress();
			}
			return super.getProperty(name);
		}

		private float progress() {
			final XMLEventReader delegate = getParent();
			if (delegate == null)
				return 0;

			final XMLEvent nextEvent;
			try {
				nextEvent = delegate.hasNext() ? delegate.peek() : null;
			} catch (XMLStreamException e) {
				LOGGER.debug(e.getMessage(), e);
				return 0;
			}

			if (nextEvent == null)
				return 1f;

			// Example: for a 1,000-byte CSV with factor 10, a next event at offset 2,500 reports
			// 0.25.
			return (1f * nextEvent.getLocation().getCharacterOffset())
					/ totalFileSize;
		}
	}
	
	@Override
	public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
		LOGGER.error("Unsupported in this memory only variant!");
		// Always fails, because this variant builds its reader from XMLFactoryCache.
		throw new IllegalAccessError("setInputFactory unsupported in this memory only variant!");
	}
	
	public void setFileSizeFactor(float fileSizeFactor) {
		this.fileSizeFactor = fileSizeFactor;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isDebug() {
		return debug;
	}

	public File getDebugFile() {
		return debugFile;
	}
}
