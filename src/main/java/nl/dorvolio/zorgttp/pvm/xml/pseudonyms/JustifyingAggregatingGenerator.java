package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.DirectFieldLabelSelector;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * JustifyingAggregatingGenerator allows for adding some justification, when concatenating 
 * multiple fields to one base string. Justifiers are looked up by field index or by field label. 
 * Combining the justifiers with for instance a MultiJustifier could help 
 * combining many values to the provided string.
 * 
 * Injecting a default justifier, allows for overwriting the default impl.
 */
public class JustifyingAggregatingGenerator extends BaseAggregatingGenerator {

	static final private Logger log = Logger.getLogger(JustifyingAggregatingGenerator.class);
	
	/**
	 * Keys are field indices as strings; a value is either a String read as a boolean or a
	 * FieldCompare.
	 */
	private Map<String, Object> useFieldValue = null;
	
	protected Map<String, Justifier> justifiers;
	
	/**
	 * The default returns the value unchanged, null included.
	 */
	protected Justifier defaultJustifier = new Justifier() {
		@Override
		public String justify(String value) {
			return value;
		}
	};
	
	/**
	 * add the justify to the - possible - un-processed value
	 * provided the field is flagged for use.
	 * 
	 * @param   pc pseudonymisation record context
	 * @param  index of the field value (also used to select the right justifier.)
	 * @return justified value, or empty when the field is not used
	 */
	@Override
	protected String getValue( PseudonimizationRecordContext pc, int index) {
		//get justifier and justify it
		String value = null;
		Justifier justifier = lookupJustifier( index );
		if ( justifier == null )
			justifier = defaultJustifier;
		//checking for value usage
		boolean use = getFieldValueUsage(pc, index);
		// A field that is not used adds an empty string, not null, so the concatenation still
		// works.
		if (use) {
			value = justifier.justify( getValueToJustify( pc, index ) );	
		} else {
			value = "";
		}	
	    return value;
	}
	
	/**
	 * can overwrite to see_through and remove validation &/or presence requirements.
	 */
	protected String getValueToJustify( PseudonimizationRecordContext pc, int index ) {
		return super.getValue( pc, index );
	}
	
 	
	private boolean getFieldValueUsage (PseudonimizationRecordContext pc, int fieldIndex) {
		boolean usage = false;
		
		// Without a usage map every field is used.
		if (useFieldValue==null) {
			usage = true;
		} else {
			// Once a map is set, a field with no entry, or with a value of another type, is not
			// used.
			if (useFieldValue.get(Integer.toString(fieldIndex)) instanceof String) {
				String usageStr = (String) useFieldValue.get(Integer.toString(fieldIndex));
				// Anything but "true", in any case, counts as false.
				usage = Boolean.valueOf(usageStr).booleanValue();
				log.debug("FieldValueUsage; String value " + usage);
			} else if (useFieldValue.get(Integer.toString(fieldIndex)) instanceof FieldCompare) {
				FieldCompare fieldCompare = (FieldCompare)useFieldValue.get(Integer.toString(fieldIndex));
				usage = fieldCompare.compare( pc );
				log.debug("FieldValueUsage; Field compare bean with resulting value " + usage);
			}
		}	
		return usage;
	}
    

	/**
	 * abstract base of pad justifiers 
	 *
	 */
	static public abstract class AbstractPadJustifier implements Justifier {
		
		protected int 		size;
		protected String 	padStr;
		
		public void setSize( int size ){
			this.size = size;
		}
		
		public void setPadStr( String padStr ){
			this.padStr = padStr;
		}
		
	}
	
	/**
	 * reuse of org.apache.commons.lang.StringUtils
	 *
	 */
	static public class RightPadJustifier extends AbstractPadJustifier {
		@Override
		public String justify( String value ) {
			// StringUtils leaves null as null and never shortens a value longer than size.
			return StringUtils.rightPad( value, size, padStr );
		}
		
	}
	
	/**
	 * reuse of org.apache.commons.lang.StringUtils
	 *
	 */
	static public class LeftPadJustifier extends AbstractPadJustifier {
		@Override
		public String justify( String value ) {
			return StringUtils.leftPad( value, size, padStr );	
		}
		
	}
	
	/**
	 * Simple trimmer
	 *
	 */
	static public class TrimJustifier implements Justifier {
		@Override
		public String justify(String value) {
			return value == null ? null : value.trim();
		}
		
	}
	
	/**
	 * Handy to be able to uppercase
	 *
	 */
	static public class ToUpperJustifier implements Justifier {
		@Override
		public String justify(String value) {
			return value == null ? null : value.toUpperCase();
		}
	}
	
	/**
	 * reuse of the formulas rJust function
	 * 
	 *
	 */
	static public class RightJustifier implements Justifier {
		
		/**
		 * The default width is 10 unless it is configured.
		 */
		int 	fieldWidth = 10;
		Formulas formulas = new Formulas();
		
		@Override
		public String justify( String value ) {
			return formulas.rJust( value, fieldWidth );
		}

		public void setFieldWidth( int fieldWidth ) {
			this.fieldWidth = fieldWidth;
		}

		public void setFormulas( Formulas formulas ) {
			this.formulas = formulas;
		}
		
	}

	/**
	 * Reuse of other Justifiers: applies the list of justifiers from the last to the first.
	 *
	 */
	static public class MultiJustifier implements Justifier {
		
		List<Justifier> justies;
		
		@Override
		public String justify( String value ) {
			return justify( 0, value );
		}
		
		private String justify(int index, String value) {
			// Recursion applies the list from the last entry to the first: [A, B] gives
			// A(B(value)). An empty list returns the value unchanged.
			return index == justies.size() ? value : justies.get(index).justify( justify( index + 1, value ) );
		}

		public void setJusties( List<Justifier> justies ){
			this.justies = justies;
		}
		
	}
	
	/**
	 * Injectable sequence of Justifiers, applied in list order; null entries are skipped.
	 * 
	 */
	static public class JustifierSequence implements Justifier {
		
		List<Justifier> sequence;
		
		@Override
		public String justify(String value) {
			String val = value;
			// Unlike MultiJustifier, this applies the list in its own order.
			for(Justifier j: sequence) {
				if (j != null) {
					val = j.justify(val);
				}
			}
			return val;
		}

		public void setSequence( List<Justifier> sequence ){
			this.sequence = sequence;
		}
		
	}
    
    /**
     *  Interface 'Justifier' - wants to implement simple adaption.
     */
    static public interface Justifier {
    	
    		String justify( String value );
    	
    }
 
    protected Justifier lookupJustifier(int i) {
    	// first find the justifier of the index provided.
    	// otherwise fall back to the justifier configured for the field label,
    	// 		hence beans used are independent from the field-index
    	Justifier j = null;
    	if (justifiers!=null) {
	    	// A justifier keyed by index takes precedence over one keyed by label.
	    	j = justifiers.get(String.valueOf(i));
	    	if (j==null) {
	    		FieldSelector fieldSelector = fieldSelectorsList.get( i );
	    		// Only a direct label selector allows a lookup by label; other selectors fall
	    		// through to null.
	    		if (fieldSelector instanceof DirectFieldLabelSelector) {
	    			DirectFieldLabelSelector labelSelector = (DirectFieldLabelSelector) fieldSelector;
	    			String label = labelSelector.getLabel();
	    			j = justifiers.get(label); 
	    		}
	    	}
    	}
    	// Null tells the caller to use the default justifier.
    	return j; 
    }

    public void setDefaultJustifier(Justifier defaultJustifier) {
		this.defaultJustifier = defaultJustifier;
	}
    
    public void setJustifiers(Map<String, Justifier> justifiers) {
		this.justifiers = justifiers;
	}
    
	public void setUseFieldValue(Map<String, Object> useFieldValue) {
		this.useFieldValue = useFieldValue;
	}
}
