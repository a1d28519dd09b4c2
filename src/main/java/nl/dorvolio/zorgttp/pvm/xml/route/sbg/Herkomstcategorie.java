/*
 * Derives a numeric origin category for a patient from the birth-country codes of mother and
 * father. Each code is first mapped to a category by checking three static country lists; the pair
 * of categories is then looked up in a mother-to-father-to-child table that the static initializer
 * fills once. Only "NL" is preset; the western and non-western lists start empty and are filled
 * through their package-visible fields, so all callers share the same lists. getCodeSBG exposes
 * the category's number as a string.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.sbg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Berekent de herkomstcategorie voor een persoon
 * op basis van geboortelanden van moeder en vader.
 * 
 */
enum Herkomstcategorie {
    /**
     * Real categories carry positive codes 1 to 3; the negative codes mark input that gives no
     * usable category.
     */
    AUTOCHTOON(1),
    WESTERS_ALLOCHTOON(2),
    NIET_WESTERS_ALLOCHTOON(3),

    /**
     * voorGeboorteland returns ONGELDIG for an unlisted code and NIET_GELEVERD for a null or blank
     * one; GEEN_DBC_TRAJECTEN is never returned there but has a full row and column in the table.
     */
    ONGELDIG(-1),
    NIET_GELEVERD(-2),
    GEEN_DBC_TRAJECTEN(-3);
    
    /**
     * Keyed first by the mother's category, then by the father's; the puts below fill all 36
     * pairs, so a lookup with two non-null categories always finds a value.
     */
    private static Map<Herkomstcategorie, Map<Herkomstcategorie, Herkomstcategorie>> mapMoeder2Vader2Kind = new HashMap<Herkomstcategorie, Map<Herkomstcategorie,Herkomstcategorie>>();

	/**
	 * Entries must be uppercase to match, because the lookup compares against the uppercased,
	 * trimmed code.
	 */
	static List<String> AUTOCHTOON_LANDEN = new ArrayList<String>();
    static List<String> WESTERSE_LANDEN = new ArrayList<String>();
    static List<String> NIET_WESTERSE_LANDEN = new ArrayList<String>();

    static {
		AUTOCHTOON_LANDEN.add("NL");
		
		// Each category needs its own inner map before the puts below, because get() on a missing
		// row would return null and the put would throw.
		for ( Herkomstcategorie e : Herkomstcategorie.values() )
			mapMoeder2Vader2Kind.put(e, new HashMap<Herkomstcategorie, Herkomstcategorie>() );

		// A Dutch mother, or one without a real category, gives the child the father's category;
		// with a Dutch father it stays AUTOCHTOON.
		mapMoeder2Vader2Kind.get(AUTOCHTOON).put( AUTOCHTOON, AUTOCHTOON );
		mapMoeder2Vader2Kind.get(AUTOCHTOON).put( NIET_GELEVERD, AUTOCHTOON );
		mapMoeder2Vader2Kind.get(AUTOCHTOON).put( GEEN_DBC_TRAJECTEN, AUTOCHTOON );
		mapMoeder2Vader2Kind.get(AUTOCHTOON).put( ONGELDIG, AUTOCHTOON );
		mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put( AUTOCHTOON, AUTOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_GELEVERD).put( AUTOCHTOON, AUTOCHTOON );
		mapMoeder2Vader2Kind.get(ONGELDIG).put( AUTOCHTOON, AUTOCHTOON );
		
		// A western mother decides for every father; for example, a western mother and a
		// non-western father give WESTERS_ALLOCHTOON.
		mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put( NIET_WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put( WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put( AUTOCHTOON, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put( GEEN_DBC_TRAJECTEN, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put( NIET_GELEVERD, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(WESTERS_ALLOCHTOON).put( ONGELDIG, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(AUTOCHTOON).put( WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(ONGELDIG).put( WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_GELEVERD).put( WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put( WESTERS_ALLOCHTOON, WESTERS_ALLOCHTOON );
		
		// A non-western mother decides for every father.
		mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put( NIET_GELEVERD, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put( NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put( ONGELDIG, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(AUTOCHTOON).put( NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put( GEEN_DBC_TRAJECTEN, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put( AUTOCHTOON, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_WESTERS_ALLOCHTOON).put( WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put( NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(ONGELDIG).put( NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON );
		mapMoeder2Vader2Kind.get(NIET_GELEVERD).put( NIET_WESTERS_ALLOCHTOON, NIET_WESTERS_ALLOCHTOON );

		// When neither parent has a real category, ONGELDIG wins over the two missing-value
		// categories.
		mapMoeder2Vader2Kind.get(ONGELDIG).put( NIET_GELEVERD, ONGELDIG );
		mapMoeder2Vader2Kind.get(ONGELDIG).put( GEEN_DBC_TRAJECTEN, ONGELDIG );
		mapMoeder2Vader2Kind.get(NIET_GELEVERD).put( ONGELDIG, ONGELDIG );
		mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put( ONGELDIG, ONGELDIG );
		mapMoeder2Vader2Kind.get(ONGELDIG).put( ONGELDIG, ONGELDIG );

		// NIET_GELEVERD wins over GEEN_DBC_TRAJECTEN; only two GEEN_DBC_TRAJECTEN parents give
		// GEEN_DBC_TRAJECTEN.
		mapMoeder2Vader2Kind.get(NIET_GELEVERD).put( NIET_GELEVERD, NIET_GELEVERD );
		mapMoeder2Vader2Kind.get(NIET_GELEVERD).put( GEEN_DBC_TRAJECTEN, NIET_GELEVERD );
		mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put( NIET_GELEVERD, NIET_GELEVERD );
		mapMoeder2Vader2Kind.get(GEEN_DBC_TRAJECTEN).put( GEEN_DBC_TRAJECTEN, GEEN_DBC_TRAJECTEN );
	}
    
    /**
     * A code is trimmed and uppercased first, so " be" is matched as "BE". The lists are checked
     * in order, so a code that appears in more than one list gets the first match.
     */
    static Herkomstcategorie voorGeboorteland( String isoLandcode ) {
    	if ( isoLandcode==null )					return NIET_GELEVERD;
    	String land = isoLandcode.toUpperCase().trim();
    	if ( land.isEmpty() )  						return NIET_GELEVERD;
    	if ( AUTOCHTOON_LANDEN.contains(land) )		return AUTOCHTOON;
    	if ( WESTERSE_LANDEN.contains(land) )		return WESTERS_ALLOCHTOON;
    	if ( NIET_WESTERSE_LANDEN.contains(land) )	return NIET_WESTERS_ALLOCHTOON;
    	// In principe is elk niet vermeld land ongeldig.
    	return ONGELDIG;
	}

	/**
	 * Berekent voor patient de herkomstcategorie gebaseerd op de geboortelanden van moeder en vader. 
	 *
	 * @param moederGeboorteland Land van geboorte van de moeder van de patient.
	 * @param vaderGeboorteland Land van geboorte van de vader van de patient.
	 * @return De herkomstcategorie van de patient.
	 */
	public static Herkomstcategorie categorieVoorPatient( String moederGeboorteland, String vaderGeboorteland ) {
		Herkomstcategorie moeder = voorGeboorteland(moederGeboorteland);
		Herkomstcategorie vader = voorGeboorteland(vaderGeboorteland);
		// Example: mother "nl" and father "MA", with "MA" in the non-western list, give the
		// AUTOCHTOON row and the NIET_WESTERS_ALLOCHTOON column, so NIET_WESTERS_ALLOCHTOON.
		return moeder.kind(vader);
	}

	private int codeSBG;

	private Herkomstcategorie( int codeSBG ) {
		this.codeSBG = codeSBG;
	}

	/**
	 * Geeft de herkomstcategorie voor een kind opgebouwd uit de
	 * herkomstcategorie van de moeder en de vader.
	 * 
	 * @param vader De herkomstcategorie van de vader van het kind.
	 * @return De herkomstcategorie van het kind
	 */
	public Herkomstcategorie kind(Herkomstcategorie vader) {
		// The receiver is the mother; a null father finds no entry and yields null.
		return mapMoeder2Vader2Kind.get(this).get(vader);
	}

	public String getCodeSBG() {
		// Negative codes come out with a sign, for example "-1" for ONGELDIG.
		return Integer.toString(codeSBG);
	}
}
