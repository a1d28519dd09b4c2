package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

public class GeneratorOS1BExtended extends AbstractStandardGenerator implements
		PseudonymGenerator {

    private String invalidValue = "999999999";
    private List<String> exceptions = null;
    private String exceptionReplaceValue = "000000000";

    protected String label = null;
    
	public GeneratorOS1BExtended() {
		super();
		type = "B";
		label = "built-in:BSN";
	}

    /**
     * OS1B pseudonym that always calculates a pseudo:
     *  • Values in the exception list are replaced by the exception replace value.
     *  • Invalid values are replaced by the invalid value.
     *  • Otherwise the BSN is right-justified to a length of 9.
     *  
     * Formula:
     * 
     *    MD5(S1-9+KEY).
     */
	@Override
	public String generate( PseudonimizationRecordContext pc ) {
		String cbasis = pc.getValue(label); 
		// Exceptions are checked first, against the raw value, so a listed value is replaced even
		// when it is invalid.
		if (isException(cbasis)) {
			cbasis = exceptionReplaceValue;
		} else if (cbasis == null || !pc.isValueValid(label, scope)) {
			// The replacement values are hashed as they are, without justification.
			cbasis = invalidValue;
		} else {
			cbasis = formulas.rJust(pc.getValue(label), 9);
		}
		// A pseudo is always hashed; this generator never returns null or the empty pseudo.
		return wrap(formulas.left( formulas.md5(cbasis+sectorSalt), 28 ));
	}

	private boolean isException(String value) {
		if (exceptions != null) {
			for (String s : exceptions) {
				// The match is exact and untrimmed; a null value never matches.
				if (s.equals(value)) return true;
			}
		}
		return false;
	}
	
    public void setLabel(String label){
        this.label = label;
    }
 
    public void setInvalidValue(String invalidValue) {
		this.invalidValue = invalidValue;
	}
    
    public void setExceptions(List<String> exceptions) {
		this.exceptions = exceptions;
	}
    
    public void setExceptionReplaceValue(String exceptionReplaceValue) {
		this.exceptionReplaceValue = exceptionReplaceValue;
	}
}
