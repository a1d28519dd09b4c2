package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

/**
 * Generates a constant pseudonym built from the configured prefix, type and output.
 */
public class GeneratorConstant implements PseudonymGenerator, InitializingBean {
	private static Log log = LogFactory.getLog(GeneratorConstant.class);

	/**
	 * Width of the pseudonym body. With a 2-char prefix, 1 generation char and 1 type char the
	 * result is 32 chars, plus "[label]" when a drmlabel is set.
	 */
	protected static final int LENGTH_OUTPUT = 28;

	//============================================================
	// Spring properties
	//============================================================
	// prefix of the generated pseudonym
	private String prefix;
	// generation of the pseudonym: always 1
	private final String generation = String.valueOf(1); 
	private String type;
	// the value of the generated pseudonym
	private String output;
	protected String drmlabel;
	//============================================================
	// non spring properties
	//============================================================
	// the generated pseudonym: used as a holder, to not recompute this value
	private String constantPseudonym = null;

	//============================================================
	// methods
	//============================================================
	@Override
	public String generate(PseudonimizationRecordContext pc) {
		// Built once and reused for every record; pc is ignored. afterPropertiesSet already fills
		// this, so a drmlabel set afterwards does not change the output.
		if (constantPseudonym == null) {
			constantPseudonym = createConstantPseudonym();
		}

		return constantPseudonym;
	}

	//============================================================
	// SPRING
	//============================================================
	@Override
	public void afterPropertiesSet() throws Exception {
		validateConfiguration();
		// Building the value here also caches it, because createConstantPseudonym assigns
		// constantPseudonym.
		log.debug("pseudonymConstant output will be: " + createConstantPseudonym());
	}

	private String createConstantPseudonym() {
		constantPseudonym = GeneratorFormat.wrap(drmlabel, prefix, generation, type, output);
		return constantPseudonym;
	}
	
	//============================================================
	// set methods
	//============================================================
	/**
	 * The prefix specific to this generator. Must be exactly length 2
	 * @param prefix 2 chars length
	 */
	@Required
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Required
	public void setType(String type) {
		this.type = type;
	}

	@Required
	public void setOutput(String output) {
		this.output = output;
	}
	
	public void setDrmlabel(String drmlabel) {
		GeneratorFormat.validateDrmLabel(drmlabel);
		this.drmlabel = drmlabel;
	}
	//============================================================
	// configuration validation
	//============================================================
	private void validateConfiguration() {
		try{
			// Lengths must be exact, e.g. prefix "ZZ", type "X" and a 28-char output.
			Assert.state(( (prefix != null) && (prefix.length() == 2) ), "prefix should not be null and should be of length 2");
			Assert.state(( (type   != null) && (type.length() == 1) ),    "type should not be null and should be of length 1");
			Assert.state(( (output != null) && (output.length() == LENGTH_OUTPUT) ), "output should not be null and should be of length " + LENGTH_OUTPUT);
		
		}catch(IllegalStateException e){
			log.error("configuration: non valid values found: " + e.getMessage());
			// Rethrown after logging, so bean creation fails instead of running with a bad
			// configuration.
			throw e;
		}
	}

}
