package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * GeneratorLA1L - LA1L Generator using the normalized combination of name, gender and birthday
 * to calculate a pseudonym of 28 characters.
 */

public class GeneratorLA1L extends BaseGeneratorNGGV {

	public GeneratorLA1L() {
		super();
		// This generator uses 2 name characters and leaves out initials.
		type = "L";
		relevantNameCharacters = 2;
		includeInitials = false;
		sectorSalt = "";
	}

	/**
	 * LA1L Pseudonym needs gender as 'M', 'V' or 'X' instead of the 1, 2 values.
	 * 
	 * @param gender
	 * @return normalized gender according to M, V or X syntax
	 */
	@Override
	public String normalizeGender( String gender )
	{
		// Only a normalized "1" or "2" maps to a letter; anything else, null included, becomes
		// "X".
		String	g = super.normalizeGender(gender);
		return
			  "1".equals(g) ? "M"
			: "2".equals(g) ? "V"
			: "X";
	}
	
	/**
	 * LA1L pseudonym generator: first normalize the source values into a basis and calculate 
	 * the LA1L pseudonym string from it.
	 * 
	 * If no basis can be determined, nothing can be 
	 * calculated and so the function will return the ENTIRELY EMPTY PSEUDONYM
	 *  
	 * @param pc record context to generate the pseudonym for
	 */
    @Override
	public String generate( PseudonimizationRecordContext pc ) {
        String cbasis = getBasis( pc );
        
		// Without a basis, 28 spaces are wrapped, the same width as a calculated value.
		return cbasis == null
		     ? wrap("                            ")
		     : wrap( calculateLADIS( cbasis ) );
	}
    
	/**
	 * Steps: MD5 of the basis, first 24 characters, notUpperMD5, last 24, prefixed, uppercased,
	 * MD5 again, first 28.
	 */
	protected String calculateLADIS( String cbasis ) {
		String
			lds1 = formulas.md5( cbasis ),
			tussenresultaat1 = formulas.left( lds1, 24 ),
			tussenresultaat2 = formulas. notUpperMD5( tussenresultaat1 ),
			tussenresultaat3 = formulas.right( tussenresultaat2, 24 ),
			lds2 = "IVV_KEY:" + tussenresultaat3;
		
		return formulas.left(formulas.md5(formulas.upper(lds2)),28);
	}


}
