package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

/**
 * <p>acts on one specific named attribute in the TRES tag.</p>
 *
 */
public class SingleAttributeEncryptor extends AbstractAttributeTRESEncryptor {

	private QName attributeName = null;

	public SingleAttributeEncryptor() {
		setElementSelector("tres");
	}

	@Override
	public boolean prepare(Collection<Attribute> attribs) {
		// Returns false when the element lacks the attribute, and nothing is cached then. With no
		// attribute name set, nothing ever matches.
		Attribute attribute = findByName(attribs, attributeName);
		if ( attribute != null ) {
			loadInCache( attribute.getValue() );
			return true;
		}
		return false;
	}

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {

		// The input is copied, so the caller's collection is not changed.
		ArrayList<Attribute> result = new ArrayList<Attribute>(input); 

		// look for it :-)
		Attribute found = findByName(input, attributeName); 
		if (found != null) {
			result.remove( found );
			// The encrypted attribute is appended at the end, so it moves after the other
			// attributes. Only the first attribute with this name is replaced.
			result.add( createAttribute(attributeName, encryptUsingCache( found.getValue())));
		}

		return result;
	}

	private Attribute findByName(
			Collection<Attribute> attributes, QName name) {

		for ( Attribute attribute: attributes ) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
	
	/** 
	 * specify qualified name of the Attribute to encrypt
	 * @param name qualified name of the attribute
	 */
	public void setAttributeQName( QName name) {
		attributeName = name;
	}

	/**
	 * specify name of the Attribute to encrypt
	 * @param name name to convert
	 */
	public void setAttributeName( String name ) {
		attributeName = new QName(name );
	}
}
