package nl.dorvolio.zorgttp.pvm.xml.route;

/**
 * Strategy to select input factory on basis of filename fragment.
 */
public class SelectByFilenameFragmentStrategy
	extends SelectByFilenameStrategy {

	/**
	 * With both values empty, replaceAll leaves the name unchanged, so the key is the full
	 * filename.
	 */
	private String regex = "";
	private String replacement = "";
	
	/** 
	 * Convert file name into a key that can be used as a lookup value in the map
	 * of input factories, by applying a regex replacement on the full filename.
	 */
	@Override
	protected String convertfilenameToKey(String name) {
		// The name may already be lowercased. For example, regex "^([a-z]+)_.*$" with replacement
		// "$1" turns "rve_part1.xml" into "rve".
		return name.replaceAll(getRegex(), getReplacement());
	}

	public String getRegex() {
		return regex;
	}

	public String getReplacement() {
		return replacement;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}
}
