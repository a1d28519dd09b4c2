package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

/**
 * Creates a reader that inserts a new attribute with herkomstcategorie
 * into selected elements before passing all of its events to the next
 * level reader.
 * 
 * De herkomstcategorie wordt als attribuut onder elk geselecteerd element (patient)
 * toegevoegd gebaseerd op vader- en moeder geboorteland.
 * 
 */
public class HerkomstcategorieAttributeReplacer extends AbstractAttributeReplacer {

	private QName geboortelandMoeder = new QName("geboortelandMoeder");
	private QName geboortelandVader = new QName("geboortelandVader");
	private String attributeName = "herkomst";
	private String namespaceUri = null;
	
	public HerkomstcategorieAttributeReplacer() {
		setElementSelector("Patient");
	}
	
	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		// A null namespaceUri yields a QName in no namespace.
		QName attrName = new QName(namespaceUri, attributeName);
		
		// This adds to and returns the same input collection. A missing parent attribute gives
		// null, which counts as NIET_GELEVERD.
		input.add( createAttribute(attrName,  			
			    Herkomstcategorie.categorieVoorPatient(attributeValue(input, geboortelandMoeder), 	
			    										attributeValue(input, geboortelandVader)
			    ).getCodeSBG()
		));
		return input;
	}

	/**
	 * QName equality compares namespace and local part, so only un-namespaced parent attributes
	 * match. The first match wins.
	 */
	private String attributeValue(Collection<Attribute> l, QName name) {
		for ( Attribute a : l ) {
			if ( a.getName().equals(name) )
				return a.getValue();
		}
		return null;
	}
	
	/**
	 * Configures the list of autochtone landen. Each land-code can be presented as
	 * an ISO 3166-1 alpha-2 or an ISO 3166-1 alpha-3 country code.
	 * 
	 * @param l list of strings
	 */
	public void setAutochtoneLanden(Collection<String> l) {
		// These setters write the static lists in Herkomstcategorie, which all instances share.
		// The last call wins, and it replaces the preset NL.
		addAlltoClearedList(Herkomstcategorie.AUTOCHTOON_LANDEN, l);
	}

	/**
	 * Configures the list of westerse landen.  Each land-code can be presented as
	 * an ISO 3166-1 alpha-2 or an ISO 3166-1 alpha-3 country code.
	 * 
	 * @param l list of strings
	 */
	public void setWesterseAllochtoneLanden(Collection<String> l) {
		addAlltoClearedList(Herkomstcategorie.WESTERSE_LANDEN, l);
	}
	
	/**
	 * Configures the list of landen that do not qualify as 
	 * westerse landen.  Each land-code can be presented as
	 * an ISO 3166-1 alpha-2 or an ISO 3166-1 alpha-3 country code.
	 * 
	 * @param l list of strings
	 */
	public void setNietWesterseLanden(Collection<String> l) {
		addAlltoClearedList(Herkomstcategorie.NIET_WESTERSE_LANDEN, l);
	}
	
	/**
	 * This replaces rather than merges, so an empty src leaves the list empty.
	 */
	private void addAlltoClearedList( Collection<String> dst, Collection<String> src ) {
		dst.clear();
		dst.addAll(src);
	}
}
