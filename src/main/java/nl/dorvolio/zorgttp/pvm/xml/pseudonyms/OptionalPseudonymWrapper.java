package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.Collections;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

/**
 * Pseudonimization generator that wraps another pseudonimization generator to kill the generation
 * of a hashed empty name.
 * It uses a list of fields that are required and kills the generation process if the pseudonym
 * is empty and none of these fields has a value provided.
 * 
 *
 */
public class OptionalPseudonymWrapper implements PseudonymGenerator {

	/**
	 * Must be set before generate is called; there is no default delegate.
	 */
	private PseudonymGenerator delegate;
	private List<String> requiredLabels = Collections.emptyList();
	
	public String generate(PseudonimizationRecordContext pc) {
		String result = delegate.generate(pc);
		return moderate(result, pc);
	}

	/**
	 * A null result from the delegate passes through as null. An empty-shaped pseudonym becomes
	 * null only when none of the required labels has a value. With the default empty label list
	 * the count is always 0, so every empty-shaped pseudonym is dropped.
	 */
	protected String moderate(String originalResult, PseudonimizationRecordContext pc) {
		if (originalResult == null){
			return null;
		}
		if (isEmptyPseudonym(originalResult) && requiredValuesProvided(pc) == 0){
			return null;
		}
		return originalResult;
	}
	
	private int requiredValuesProvided(PseudonimizationRecordContext pc) {
		int count = 0;
		for (String label: requiredLabels){
			if (pc.isValueProvided(label)){
				count += 1;
			}
		}
		return count;
	}

	/**
	 * String.matches must cover the whole string, so a pseudonym containing any hash character
	 * after the four-character part never counts as empty.
	 */
	private boolean isEmptyPseudonym(String originalResult) {
		//optional bracketed prefix, four characters, then 28 spaces
		return originalResult.matches("(\\[.+\\])?.{4} {28}");
	}

	public void setDelegate(PseudonymGenerator delegate) {
		this.delegate = delegate;
	}

	public void setRequiredLabels(List<String> requiredLabels) {
		this.requiredLabels = requiredLabels;
	}

}
