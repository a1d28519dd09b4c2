package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.Collection;

import javax.xml.stream.events.Attribute;

/**
 * Attribute replacer.
 *
 */
public interface AttributeReplacer {

	/**
	 * prepare for replacement using the given attributes.
	 * @param attrs events
	 * @return result of preparation
	 */
	boolean prepare(final Collection<Attribute> attrs);

	/**
	 *  calculate new atrributes.
	 * @param attrs old attributes
	 * @return new attributes
	 */
	Collection<Attribute> computeNewAttributes(final Collection<Attribute> attrs);

	/**
	 * drop attributes from collection.
	 * @param attrs attributes
	 * @return the filtered collection
	 */
	Collection<Attribute> dropAttributes(final Collection<Attribute> attrs);

	/**
	 * returns the element this replacer processes attributes in.
	 * @return expression to use for XPath filtering
	 */
	String getElementSelector();

}
