/*
 * Chains two generators: the primary's pseudonym is kept unless it is null or ends in a space, in
 * which case the alternate is asked for the same record.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

public class GeneratorWithAlternate implements PseudonymGenerator {

    /**
     * Both must be set before generate is called, since neither is checked for null.
     */
    private PseudonymGenerator primary;
    private PseudonymGenerator alternate;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
        String pseudonym = primary.generate(pc);

        // fall back to the alternate when the primary gives no or an empty pseudonym
        if (pseudonym == null || pseudonym.endsWith(" ")) {
        	// The alternate's result is returned as is, even when it is null or empty too.
        	pseudonym = alternate.generate(pc); 
        } 
        return pseudonym;
    }

    public void setPrimary( PseudonymGenerator primary ) {
        this.primary = primary;
    }

    public void setAlternate( PseudonymGenerator alternate ) {
        this.alternate = alternate;
    }

    

}
