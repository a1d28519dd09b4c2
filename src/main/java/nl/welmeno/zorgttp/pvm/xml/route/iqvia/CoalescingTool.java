package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import org.apache.commons.lang.StringUtils;

public class CoalescingTool {
	/**
	 * returns first string that is not {@link StringUtils#isBlank(String)}.
	 * 
	 * @param inCaseOfAllBlanks
	 *            will be returned if all elements of {@code strings} are
	 *            {@link StringUtils#isBlank(String)}
	 * @param strings
	 *            strings to check
	 * @return first non-blank element or {@code inCaseOfAllBlanks} */
	public static String doWithDefault(String inCaseOfAllBlanks, String... strings) {
		// A null array and null or blank elements both fall back to inCaseOfAllBlanks.
		if (strings != null)
			for (String s : strings) {
				if (!StringUtils.isBlank(s))
					return s;
			}
		return inCaseOfAllBlanks;
	}

	public String coalesce(String... strings) {
		// No non-blank argument gives "".
		return doWithDefault("", strings);
	}

	public String coalesceWithDefault(String defaultValue, String... strings) {
		return doWithDefault(defaultValue, strings);
	}

}
