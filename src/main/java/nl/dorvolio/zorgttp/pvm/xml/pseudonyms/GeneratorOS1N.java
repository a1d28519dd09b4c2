/*
 * Configures the NGGV-based generator for type N, using eight name characters and including
 * initials.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

/**
 * OS1N generator
 */
public class GeneratorOS1N extends BaseGeneratorNGGV {

	public GeneratorOS1N() {
		super();
		type = "N";
		relevantNameCharacters = 8;
		includeInitials = true;
	}
}
