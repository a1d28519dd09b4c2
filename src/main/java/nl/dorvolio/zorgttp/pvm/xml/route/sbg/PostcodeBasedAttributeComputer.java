package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

/**
 * Creates a reader that inserts a new attribute based on a postcode
 * into selected elements before passing all of its events to the next
 * level reader.
 * 
 * 
 */
public class PostcodeBasedAttributeComputer extends AbstractAttributeReplacer {

	private QName postcode = new QName("postcodegebied");
	private PostcodeData table;

	private String attributeName = "ses";
	private String namespaceUri = null;
	/**
	 * With the default empty string, an unknown postcode still gets an empty attribute. Set it to
	 * null to leave the attribute out.
	 */
	private String whenNotFound = "";
	
	public PostcodeBasedAttributeComputer() {
		setElementSelector("Patient");
	}
	
	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		// A null namespaceUri puts the new attribute in no namespace.
		QName attrName = new QName(namespaceUri, attributeName);
		
		String value = table.find(attributeValue(input, postcode), whenNotFound );
		// This is null only when the postcode is not in the table and whenNotFound is null; then
		// no attribute is added.
		if ( value!=null )
			input.add( createAttribute(attrName,  value ));
		return input;
	}

	private String attributeValue(Collection<Attribute> l, QName name) {
		for ( Attribute a : l ) {
			if ( a.getName().equals(name) )
				return a.getValue();
		}
		return null;
	}
	
	/**
	 * Configures the name for a new attribute to hold the new value.
	 * 
	 * @param attributeName for a new attribute holding the value looked up in the table.
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	
	/**
	 * Configures the namespace to use for a new attribute holding the new value.
	 * 
	 * @param namespaceUri namespace to use for a new attribute.
	 */
	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}
	
	/**
	 * Configures the value returned when the postcode was not located in the table. 
	 * 
	 * @param whenNotFound value returned when a postcode cannot be located.
	 */
	public void setWhenNotFound( String whenNotFound ) {
		this.whenNotFound = whenNotFound;
	}
	
	public void setTable(PostcodeData table) {
		this.table = table;
	}

}
