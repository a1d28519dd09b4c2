package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.RecordShufflingEventReader;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;

/**
 * Inputfactory to use attributereplacers.
 * by default uses TwoPass attribute replace runner.
 *
 * @see nl.dorvolio.zorgttp.pvm.xml.route.TwoPassAttributeReplaceRunner
  */
public class AttributeReplaceInputFactory implements ZorgTTPXMLInputFactory {
	/** delegate input factory to use if handled by other factory. */
	private ZorgTTPXMLInputFactory delegate;
	/** buffer limit of events used for buffering. */
	private int eventBufferLimit = 10000;
	/** mods to do on attributes. */
	private List<AttributeReplacer> replacers = new ArrayList<AttributeReplacer>();
	/** {@inheritDoc} */
	@Override
	public XMLEventReader createXMLEventReader(final File file, final ProgressTracker progressTracker) throws Exception {
		// The delegate must be set because it does the actual reading. Its events are then wrapped
		// with the event buffer limit and the replacer runner.
		final XMLEventReader reader =  fromDelegate(file, progressTracker, this.delegate);
		final ShuffleControl control = createRunner(this.replacers);
		return new RecordShufflingEventReader(reader, this.eventBufferLimit, control);
	}
	/**
	 * create attribute replace runner.
	 * @param mods list with AttributeReplacer to use
	 * @return shuffle control to use for buffering and processing
	 */
	protected ShuffleControl createRunner(List<AttributeReplacer> mods) {
		// Override point for another ShuffleControl; by default this is a
		// TwoPassAttributeReplaceRunner with the configured replacers.
		final TwoPassAttributeReplaceRunner r =  new TwoPassAttributeReplaceRunner();
		r.setMods(mods);
		return r;
	}
	/**
	 * set the buffer limit of events that can be buffered.
	 * @param eventBufferLimit the limit to use
	 */
	public void setEventBufferLimit(final int eventBufferLimit) {
		this.eventBufferLimit = eventBufferLimit;
	}
	/**
	 * set a delegate factory to handle input for us.
	 * @param delegate the input factory to use
	 */
	public void setDelegate(final ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}
	/**
	 * call delegate factory to create xmleventreader.
	 * @param file file to use for xmlInput
	 * @param progressTracker to set
	 * @param delegate the delegate to fall back to
	 * @return the reader
	 * @throws Exception when exception occurs during creation
	 */
	protected XMLEventReader fromDelegate(final File file, final ProgressTracker progressTracker, final ZorgTTPXMLInputFactory delegate) throws Exception {
		// Kept separate so subclasses can choose or wrap the reader. A null delegate fails here
		// with NullPointerException.
		return delegate.createXMLEventReader(file, progressTracker);
	}
	/**
	 * set the replacers to use.
	 * @param replacers the replacers to set
	 */
	public void setReplacers(final List<AttributeReplacer> replacers) {
		this.replacers = replacers;
	}
}
