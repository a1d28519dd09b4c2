/*
 * Configures an aggregating generator with prefix OS and type E that joins the date of birth and
 * the BSN, only when both are provided.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeneratorParelsnoer extends JustifyingAggregatingGenerator {

	
	public GeneratorParelsnoer() {
		 	type = "E";
	        prefix =  "OS";
	        onlyIfAllProvided = true;
	        setLabels( Arrays.asList( new String[]{"built-in:dateOfBirth", "built-in:BSN"} ) );

	        // concat of dob and 9-digit BSN
	        Map<String,Justifier> tempJustiesMap = new HashMap<String,Justifier>();
	        MultiJustifier mj = new MultiJustifier();
	        LeftPadJustifier lpj = new LeftPadJustifier();
	        lpj.setSize( 9 );
	        lpj.setPadStr( "0" );
	        // MultiJustifier applies its list from last to first, so the BSN is trimmed before it
	        // is left-padded with zeros, e.g. " 1234567" becomes "1234567" and then "001234567".
	        mj.setJusties( Arrays.asList( new Justifier[]{lpj, new TrimJustifier()} ) );
	        tempJustiesMap.put( "built-in:BSN", mj );
	        setJustifiers( tempJustiesMap );
	}
	
   
}
