package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;

public class RightJustifier extends AbstractJustifier {

	/**
	 * Width used when setFieldWidth is never called.
	 */
	int fieldWidth = 10;
	Formulas formulas = new Formulas();

	/**
	 * Stel de gewenste breedte van het veld in waarin de nieuwe waarde gejusteerd is 
	 * gereplaceerd. Default waarde = 10.
	 * @param fieldWidth
	 */
	public void setFieldWidth(int fieldWidth) {
		this.fieldWidth = fieldWidth;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers.AbstractJustifier#justify(java.lang.String)
	 */
	@Override
	public String justify(String value) {
		// Any exception from rJust is logged at debug level and the input is returned unchanged,
		// so a failing value passes through untouched.
		try {
			return formulas.rJust(value, fieldWidth);
		} catch (Exception e) {
			logException(e);
		}
		return value;
	}

	/**
	 * Stel de formules in. 
	 * @param formulas
	 */
	public void setFormulas(Formulas formulas) {
		this.formulas = formulas;
	}

}
