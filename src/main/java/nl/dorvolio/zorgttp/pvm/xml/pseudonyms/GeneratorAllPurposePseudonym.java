/*
 * Builds a single-field pseudonym. The field name comes from a fixed label or, when one is set,
 * from a FieldSelector for each record. The value is upper-cased, trimmed and justified to
 * fieldWidth, then salted, MD5-hashed, cut to 28 characters and wrapped by GeneratorFormat with
 * prefix, generation and type. Missing or unusable values yield either null or a pseudonym of 28
 * spaces.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeneratorAllPurposePseudonym implements PseudonymGenerator {
	/**
	 * A failed MD5 lookup is only logged, so construction still succeeds.
	 */
	public GeneratorAllPurposePseudonym() {
		try {
			formulas.setMd5( MD5Impl.getInstance() );
		} catch (NoSuchAlgorithmException e) {
			log.error("Unexpected, MD5 is supposed to be around", e);
		}
	}

	private static Log log = LogFactory.getLog(GeneratorAllPurposePseudonym.class);
	protected String prefix = "ZZ";
	protected int generation = 1;
	protected String type = "X";
	protected String label = null;
	protected boolean onlyIfProvided = true;
	protected int fieldWidth = 32;
	protected FieldSelector labelSelector;
	protected String sectorSalt = "          ";
	protected String drmlabel;

	private Formulas formulas = new Formulas();

	@Override
	public String generate(PseudonimizationRecordContext pc) {
		// With a selector present, label is overwritten on every call and keeps the last selected
		// name between calls.
		selectLabel(pc);
		if (label == null) return null;

		// Only a missing value under onlyIfProvided gives null; a provided but invalid value gives
		// the blank pseudonym even then.
		if (!pc.isValueProvided(label) || !pc.isValueValid(label)) return ((onlyIfProvided) && (!pc.isValueProvided(label)) ? null : wrap("                            "));

		String value = pc.getValue(label);
		// A value of only whitespace is treated like an invalid one and gives the blank pseudonym
		// rather than a hash.
		if (isValueBlank(value)) return wrap("                            ");

		String cbasis = formulas.rJust(formulas.allTrim(formulas.upper(value)), fieldWidth);
		// The ten-space default sectorSalt is appended before hashing, and left keeps 28
		// characters so the pseudonym part has a fixed width.
		return wrap( formulas.left( formulas.md5(cbasis + sectorSalt), 28 ) );
	}

	private void selectLabel(PseudonimizationRecordContext context) {
		if ((label == null) && (labelSelector == null))
			log.error(  "Both label and labelSelector have not been specified."  );
		else if (labelSelector != null) label = labelSelector.getField(context);
	}


	protected boolean isValueBlank(String value) {
		if (value == null) return true;
		return value.trim().length() == 0;
	}

	protected String wrap(String output) {
		return GeneratorFormat.wrap(drmlabel, prefix, String.valueOf(generation), type, output);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOnlyIfProvided(boolean onlyIfProvided) {
		this.onlyIfProvided = onlyIfProvided;
	}

	public void setFieldWidth(int fieldWidth) {
		this.fieldWidth = fieldWidth;
	}

	public void setLabelSelector(FieldSelector labelSelector) {
		this.labelSelector = labelSelector;
	}

	public void setSectorSalt(String sectorSalt) {
		this.sectorSalt = sectorSalt;
	}

	public void setDrmlabel(String drmlabel) {
		GeneratorFormat.validateDrmLabel(drmlabel);
		this.drmlabel = drmlabel;
	}
}
