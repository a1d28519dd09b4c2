package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

    /**
     * OS1B generator
     * 
     * OS1B returns an empty pseudo when the source value is not valid or not provided. 
     * When the source value is NOT provided and onlyIfProvided is set, 
     * the generator returns null (no pseudo).
     *  
     */

public class GeneratorOS1B extends AbstractStandardGenerator implements
		PseudonymGenerator {


    protected String label = null;
    
    
    public GeneratorOS1B() {
		super();
		type = "B";
		label = "built-in:BSN";
	}

	/**
     * OS1B pseudonym:
     *  • Uses the BSN as source field.
     *  • It is right-justified to a length of 9; an 8-digit number padded with a 
     *    single space gets a leading zero instead.
     *  • A blank or all-zero value results in the empty pseudo.
     *  
     * Formula:
     * 
     *    MD5(S1-9+KEY).
     */
	@Override
	public String generate( PseudonimizationRecordContext pc ) {
	    
		// A value must be both valid in the current scope and provided before it is hashed.
		if ( pc.isValueValid( label, scope ) && pc.isValueProvided(label) ) {
			String	cbasis = pc.getValue(label);
					cbasis = formulas.rJust( cbasis, 9 );
			// an 8-digit number padded with a space gets a leading zero instead
			cbasis = cbasis.replaceAll("^ (\\d{8})","0$1");
			
			// A blank value or one of only zeros, such as "000000000", gives the empty pseudo and
			// is never hashed.
			if (cbasis.trim().length()==0 || cbasis.matches("0+")) {
	  	          return wrap("                            ");
	  	    } else {
	  	        return wrap(formulas.left( formulas.md5(cbasis+sectorSalt), 28 ));
	  	    }			
		} else {
			// Null is returned only when the value is absent and onlyIfProvided is set; an invalid
			// value that is present still gives the empty pseudo.
			if (onlyIfProvided && !pc.isValueProvided(label)) {
				return null;
			} else {
				return wrap("                            ");
			}
		}

	}

    public void setLabel(String label){
        this.label = label;
    }
}
