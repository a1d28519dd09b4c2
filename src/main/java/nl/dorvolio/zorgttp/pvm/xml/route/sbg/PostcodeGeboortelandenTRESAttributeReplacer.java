/*
 * For each Patient element, reads the postcode and the three birth-country attributes, drops them
 * from the output, and adds an encrypted "tres-value" and a "tres-descriptor". prepare builds the
 * tuple and passes its initializer to loadInCache, returning false when all four inputs are
 * absent. computeNewAttributes builds the tuple again from the same attributes and asks
 * encryptUsingCache for the encrypted form of that initializer.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeTRESEncryptor;

/**
 * Genereert gebaseerd op postcode, geboorteland patient, moeder en vader 
 * een TRES cryptografisch product en een TRES-descriptor veld.
 * 
 *
 */
public class PostcodeGeboortelandenTRESAttributeReplacer extends AbstractAttributeTRESEncryptor {

	private QName postcodegebied = new QName("postcodegebied");
	private QName geboortelandMoeder = new QName("geboortelandMoeder");
	private QName geboortelandVader = new QName("geboortelandVader");
	private QName geboortelandPatient = new QName("geboortelandPatient");

	private String attributeEncrypted = "tres-value";
	private String attributeDescriptor = "tres-descriptor";
	private String namespaceUri = null;
	
	/**
	 * The source attributes are listed in drop so that only the derived values reach the output.
	 */
	public PostcodeGeboortelandenTRESAttributeReplacer() {
		// in eerste instantie 'default' attributen droppen.
		drop.add( postcodegebied );
		drop.add( geboortelandPatient );
		drop.add( geboortelandMoeder );
		drop.add( geboortelandVader );
		setElementSelector("Patient");
		setMaxPerRequest(250);
	}
	
	@Override
	public boolean prepare(Collection<Attribute> input) {
		PostcodeEnGeboortelandenTuple s = new PostcodeEnGeboortelandenTuple(
				attributeValue(input, postcodegebied),
				attributeValue(input, geboortelandPatient),
			    attributeValue(input, geboortelandMoeder), 	
			    attributeValue(input, geboortelandVader)
		);
		if ( !s.isEmpty() ) {
			loadInCache(s.getInitializer());
			return true;
		} 
		return false;
	}
	

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		PostcodeEnGeboortelandenTuple s = new PostcodeEnGeboortelandenTuple(
				attributeValue(input, postcodegebied),
				attributeValue(input, geboortelandPatient),
			    attributeValue(input, geboortelandMoeder), 	
			    attributeValue(input, geboortelandVader)
		);

		QName attrName = new QName(namespaceUri, attributeEncrypted);
		// An empty tuple yields an empty value without any encryption call, which matches prepare
		// having loaded nothing for it.
		input.add( createAttribute(attrName, s.isEmpty()?"" : encryptUsingCache(s.getInitializer())) );
		
		attrName = new QName(namespaceUri, attributeDescriptor);
		// The descriptor is always added, even when every flag is false.
		input.add( createAttribute(attrName, s.getDescriptor()) );
		
		return input;
	}

	private String attributeValue(Collection<Attribute> l, QName name) {
		for ( Attribute a : l ) {
			if ( a.getName().equals(name) )
				return a.getValue();
		}
		// A missing attribute returns null, which the tuple treats as absent.
		return null;
	}

}
