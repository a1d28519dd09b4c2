package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import java.util.HashMap;
import java.util.Map;

public class PostcodeData {

	private Map<String,String> data = new HashMap<String, String>(10000);

	/**
	 * lookup a record in the configured table.
	 * 
	 * @param pc postcode to lookup
	 * @param whenNotFound value that is returned when the postcode cannot be located.
	 * @return the value matching the provided postcode.
	 */
	public String find( String pc, String whenNotFound ) {
		String s = data.get(normalizePostcode(pc));
		if ( s==null )
			return whenNotFound;
		return s;
	}
	
	protected String normalizePostcode( String pc ) {
		if ( pc==null ) return null;
		// Only spaces are removed: "1234 ab" becomes "1234AB", but "1234-AB" stays a distinct key.
		return pc.toUpperCase().replace(" ", "");
	}

	public void setData( Map<String,String> init ) {
		// Keys are normalized the same way as lookups. When keys are equal after normalizing, the
		// last value iterated is kept.
		data.clear();
		for ( Map.Entry<String,String> e : init.entrySet() ) {
			data.put( normalizePostcode(e.getKey()), e.getValue() );
		}
	}
}
