package nl.dorvolio.zorgttp.pvm.xml.route;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * An {@link XMLEventWriter} that hands every event to a {@link Handler} before it is written. The handler may write
 * events of its own to the delegate first; the event it returns is written (none when it returns null).
 */
public class Interceptor implements XMLEventWriter {
	/** the writer all events go to. */
	private final XMLEventWriter delegate;
	/** sees every event before it is written. */
	private final Handler handler;

	public Interceptor(XMLEventWriter delegate, Handler handler) {
		this.delegate = delegate;
		this.handler = handler;
	}

	/** {@inheritDoc} */
	@Override
	public void add(XMLEvent event) throws XMLStreamException {
		// The handler gets the delegate, not this writer, so events the handler writes itself skip
		// the handler.
		XMLEvent e = handler.callback(delegate, event);
		if (e != null) {
			delegate.add(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			// Each event goes through add(XMLEvent), so every event from the reader passes the
			// handler.
			add(reader.nextEvent());
		}
	}

	@Override
	public void flush() throws XMLStreamException {
		delegate.flush();
	}

	@Override
	public void close() throws XMLStreamException {
		delegate.close();
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		// Namespace calls go straight to the delegate without the handler.
		return delegate.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		delegate.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		delegate.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		delegate.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return delegate.getNamespaceContext();
	}

	/** Sees an event before it is written. */
	public interface Handler {
		/**
		 * @param writer the writer the event goes to.
		 * @param event the event about to be written.
		 * @return the event to write instead, or null to write none.
		 */
		XMLEvent callback(XMLEventWriter writer, XMLEvent event) throws XMLStreamException;
	}
}
