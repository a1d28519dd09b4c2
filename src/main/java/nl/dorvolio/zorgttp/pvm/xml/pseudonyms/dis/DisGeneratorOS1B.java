package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.AbstractStandardGenerator;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

/**
 * This is the disseminator implementation of OS1 (b).
 * After generation the 28 character pseudonym is wrapped by the standard generator.
 * 
 *
 */
public class DisGeneratorOS1B extends AbstractStandardGenerator implements PseudonymGenerator {
	private FieldCompare fieldCompare = null;
	private String spaceReplaceValue = "0";
	protected String label = null;
	/**
	 * The type is "B" and the default label is built-in:BSN. setLabel can replace the label.
	 */
	public DisGeneratorOS1B() {
		super.type = "B";
		label = "built-in:BSN";
	}
	@Override
	public String generate(PseudonimizationRecordContext pc) {
		String result = null;
		// Without a fieldCompare every record is hashed. Otherwise a record that fails the compare
		// gets null, not a blank pseudonym.
		if (fieldCompare == null || (fieldCompare != null && fieldCompare.compare(pc))) {
			String cbasis = formulas.rJust(pc.getValue(label), 9);
			// The value is right-justified to 9 characters, then spaces are replaced. If rJust
			// pads on the left, "1234567" becomes "001234567". replaceAll treats spaceReplaceValue
			// as a regex replacement, so "$" and "\" are special there.
			cbasis = cbasis.replaceAll(" ", spaceReplaceValue);
			String cextra = formulas.space(10); 
			result = wrap(formulas.left(formulas.md5( cbasis + cextra ), 28));
		}
		return result;
	}
	/**
	 * @param spaceReplaceValue the spaceReplaceValue to set
	 */
	public void setSpaceReplaceValue(String spaceReplaceValue) {
		this.spaceReplaceValue = spaceReplaceValue;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @param fieldCompare the fieldCompare to set
	 */
	public void setFieldCompare(FieldCompare fieldCompare) {
		this.fieldCompare = fieldCompare;
	}
}
