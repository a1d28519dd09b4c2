package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * Generates a pseudonym from the date of birth (without time information) and the normalized gender.
 */
public class GeneratorGG extends JustifyingAggregatingGenerator {
	// tooling
	private GenderNormalizer genderNormalizer = new GenderNormalizer();

	//=============================================================
	// non spring configured
	//=============================================================
	private int BirthdateLabelIndex = -1;
	

	// ===============================================================================
	// constructor
	// ===============================================================================
	public GeneratorGG() {
		super();
		type = "G";
		// Gender ends up at index 1 here, which lookupJustifier depends on.
		onlyIfAllProvided = true;
		// built-in fields are straight away available, we set the labels
		setLabels( Arrays.asList( "built-in:dateOfBirth", "built-in:gender" ));
	}

	// ===============================================================================
	// Overload of parents methods
	// ===============================================================================

	/** Also determines the index of the birthdate label. */
	@Override
	public void setLabels(List<String> labels) {
		super.setLabels(labels);
		// The first dateOfBirth label wins. If none is found, the index keeps its earlier value.
		for (int i = 0; i < labels.size(); i++) {
			String label = labels.get(i);
			if ("built-in:dateOfBirth".equals(label)){
				BirthdateLabelIndex = i;
				break;
			}
		}
	}

	@Override
	protected String getValue(PseudonimizationRecordContext pc, int i) {
		if (this.BirthdateLabelIndex == i) {
			try {
				// A new formatter per call, because SimpleDateFormat is not thread-safe. yyyyMMdd
				// drops the time, e.g. 5 March 1980 gives "19800305". A parse failure gives null.
				return new SimpleDateFormat("yyyyMMdd").format( pc.getBirthdateAsDate() );
			} catch (ParseException e) {
				return null;
			}
		}
		return super.getValue(pc, i);
	}

	@Override
	protected Justifier lookupJustifier(int i) {
		// get the genderNormalizer for gender label
		return i == 1 ? genderNormalizer : null;
	}

	// ===============================================================================
	// Tooling
	// ===============================================================================
	/**
	 * Normalizer for the gender: it is solely this field that is manipulated
	 * Unknown genders will be returned unchanged
	 */
	public static class GenderNormalizer implements Justifier {
		/**
		 * Normalize the gender value
		 * @param gender the original gender value (can be any code)
		 * @return normalized value.
		 */
		@Override
		public String justify(String gender) {
			return normalizeGender(gender);
		}

		public String normalizeGender(String gender) {
			// "1", "m" or "M" become "1"; "2", "v", "V" or "F" become "2"; anything else is
			// returned as given.
			if      (gender.matches("[1mM]")) return "1";
			else if (gender.matches("[2vVF]")) return "2";
			else return gender;
		}
		
		public boolean isGenderValid(String value){
			// The length check stops multi-char values such as "12" from passing contains. Valid
			// results after normalization are 1, 2 and 9.
			return value != null && value.trim().length() == 1 && "129".contains(normalizeGender(value));
		}
	}
	
	/**
	 * validate the gender
	 * @param value the gender value to check
	 * @return true if the gender is a valid gender, false otherwise
	 */
	public boolean isGenderValid(String value){
		return genderNormalizer.isGenderValid(value);
	}
}
