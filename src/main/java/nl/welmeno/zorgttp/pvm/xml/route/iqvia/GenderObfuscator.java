package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GenderObfuscator extends Obfuscator {
	public GenderObfuscator() {
		mapping = new HashMap<>();

		// The four unknown-style labels share this single list, while blank or unmatched values
		// use the separate unknown list set below.
		List<String> unknownMapping = Arrays.asList(new String[] {"38", "11"});

		mapping.put("male", 	Arrays.asList(new String[] {"27", "51", "72"}));
		mapping.put("female", 	Arrays.asList(new String[] {"33", "19", "47", "71"}));
		mapping.put("inconnu", 	unknownMapping);
		mapping.put("9", 		unknownMapping);
		mapping.put("unknown", 	unknownMapping);
		mapping.put("UNDIFFERENTIATED",unknownMapping);

		unknown = Arrays.asList(new String[] {"40", "13"});
	}
}
