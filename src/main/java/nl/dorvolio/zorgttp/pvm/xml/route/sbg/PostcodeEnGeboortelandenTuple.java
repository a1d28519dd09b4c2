/*
 * Turns a postcode and the patient's, mother's and father's birth countries into two strings: a
 * JSON-style initializer holding only the present values, and a descriptor telling which of the
 * four were present. The postcode is normalised to an "NL-" form before its presence is judged.
 * Both strings are fixed once the constructor has run.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bouwt gebaseerd op postcode, geboorteland patient, moeder en vader 
 * een initializer voor TRES en een TRES-descriptor veld.
 * 
 *
 */
class PostcodeEnGeboortelandenTuple {
	
    /**
     * The matcher is reused through reset, and the synchronized block guards that reuse.
     */
    private Matcher allesBehalveCijfersEnHoofdletters = Pattern.compile("[^\\dA-Z]").matcher("");
	
	boolean hasPc = false;
	boolean hasPat = false;
	boolean hasMdr = false;
	boolean hasVdr = false;
	
	String initializer;
	
	PostcodeEnGeboortelandenTuple( String nPc, String nPat, String nMdr, String nVdr ) {
		String postcode = normalizePostcode(nPc);
		hasPc = present(postcode);
		hasPat = present(nPat);
		hasMdr = present(nMdr);
		hasVdr = present(nVdr);

		Map<String, String> m = new HashMap<String, String>();
		if (hasPc) m.put("pc", postcode);
		// If any country is present, all three keys are written, with the absent ones as "".
		if ( hasPat || hasMdr || hasVdr ) {
			m.put("pat",nullToEmpty(nPat));
			m.put("mdr",nullToEmpty(nMdr));
			m.put("vdr",nullToEmpty(nVdr));
		}
		initializer = createInitializer( m );
	}

	boolean isEmpty() {
		return !(hasPc||hasPat||hasMdr||hasVdr);
	}
	
	String getDescriptor() {
		// For a postcode only, this gives {"pc":true,"pat":false,"mdr":false,"vdr":false}.
		return String.format("{\"pc\":%b,\"pat\":%b,\"mdr\":%b,\"vdr\":%b}", hasPc, hasPat, hasMdr, hasVdr );
	}
	
	public String getInitializer() {
		return initializer;
	}
	
	
	private String createInitializer(Map<String, String> m) {
		StringBuilder buf = new StringBuilder();
		// Key order follows HashMap iteration, not insertion order.
		for ( Map.Entry<String,String> e : m.entrySet()) {
			if ( buf.length()>0 ) buf.append(",");
			// quotes en backslashes worden ge-escaped; control characters niet
			buf.append(String.format("\"%s\":\"%s\"", e.getKey(), jsonEscape(e.getValue())));
		}
		return "{" + buf.toString() + "}";
	}

	private String jsonEscape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Normalizes the postcode into the format NL-9999XX.
	 * 
	 * @param postcode postcode zoals aangeleverd
	 * @return genormaliseerde postcode, of null
	 */
	private String normalizePostcode(String postcode) {
		if ( postcode==null ) return null;
		String r = postcode.trim().toUpperCase();

		synchronized (allesBehalveCijfersEnHoofdletters) {
			r = allesBehalveCijfersEnHoofdletters.reset(r).replaceAll("");
		}
		
		// "1234" becomes "NL-1234AA"; "1234 ab" is stripped to "1234AB" and becomes "NL-1234AB".
		if ( r.length()==4 )
			r = "NL-"+r+"AA";
		if ( r.length()==6 && r.matches("\\d{4}[A-Z]{2}"))
			r = "NL-"+r;
		// everything else keep as is.
		return r;
	}

	private String nullToEmpty(String s) {
		if ( s==null ) return "";
		// Present values are lowercased as well.
		return s.toLowerCase();
	}
	
	private boolean present(String s) {
		return s!=null && !s.isEmpty();
	}
	
}
