package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

/**
 * Abstract implementation of AttributeReplacer.
 *
 */
public abstract class AbstractAttributeReplacer implements AttributeReplacer {
	/**
	 * XPath compatible expression to filter in which elements attributes are to be replaced.
	 * */
	private String elementSelector = "*";
	/** names of attributes to drop. */
	protected List<QName> drop = new ArrayList<QName>();
	/**
	 * eventfactory to create new attributes on the fly.
	 */
	private XMLEventFactory eventfactory = XMLFactoryCache.getXMLEventFactory();
	/** {@inheritDoc} */
	@Override
	public boolean prepare(final Collection<Attribute> attrs) { return false; }
	/** {@inheritDoc} */
	@Override
	public abstract Collection<Attribute> computeNewAttributes(final Collection<Attribute> attrs);
	/** {@inheritDoc} */
	@Override
	public Collection<Attribute> dropAttributes(final Collection<Attribute> input) {
		// Capacity is only an estimate. Math.max keeps it from going negative when more names are
		// listed for dropping than attributes are given, which would make ArrayList throw.
		final  List<Attribute> out = new ArrayList<Attribute>(Math.max(0,input.size()-drop.size()));
		for (final Attribute a : input) {
			// Matching is by full QName, namespace included; the kept attributes stay in input
			// order.
			if (!drop.contains(a.getName())) {
				out.add(a);
			}
		}
		return out;
	}
	/**
	 * helper method to create attribute using factory.
	 * @param name the QName for the new Attribute
	 * @param value the value of the attribute
	 * @return the new attribute
	 */
	protected Attribute createAttribute(final QName name, final String value) {
		// Creation is serialized on the factory instance because it may be shared between
		// replacers, and StAX factories are not guaranteed to be thread-safe.
		synchronized(eventfactory) {
			return this.eventfactory.createAttribute(name, value);
		}
	}
	/**
	 * set the XMLEvent factory to create Event instances.
	 * @param eventfactory the factory to use
	 */
	public void setEventfactory(final XMLEventFactory eventfactory) {
		this.eventfactory = eventfactory;
	}
	/** {@inheritDoc} */
	@Override
	public String getElementSelector() {
		return elementSelector;
	}
	/**
	 * set the element to select attributes in.
	 * @param elementSelector the element to obtain attributes from
	 */
	public void setElementSelector(final String elementSelector) {
		this.elementSelector = elementSelector;
	}
}
