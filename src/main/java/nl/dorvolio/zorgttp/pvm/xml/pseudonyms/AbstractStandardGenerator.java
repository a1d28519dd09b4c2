/*
 * Holds the shared configuration of standard pseudonym generators. It builds, per instance, a
 * Formulas helper wired with MD5, name normalisation rules and a character normaliser. Subclasses
 * compute a hash or padding value and pass it to wrap, which combines it with drmlabel, prefix,
 * generation and type through GeneratorFormat.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.NameNormalisationRulesImpl;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStandardGenerator {

	private static Log log = LogFactory.getLog(AbstractStandardGenerator.class);

	protected String prefix = "OS";

	protected int generation = 1;

	protected String type = null;

	protected String drmlabel;

	protected boolean onlyIfProvided = true;

	protected Formulas formulas;
	{
		formulas = new Formulas();
		try {
			// If MD5 is unavailable, the error is only logged and formulas stays without an MD5
			// implementation.
			formulas.setMd5(MD5Impl.getInstance());
		} catch (NoSuchAlgorithmException e) {
			/* this may not ever occur. */
			log.error("Unexpected, MD5 is supposed to be around", e);
		}
		NameNormalisationRulesImpl rules = new NameNormalisationRulesImpl();
        // Caps name normalisation at 25 iterations. The rules reuse the same formulas instance.
        rules.setMaxIterationCount(25);
		rules.setFormulas(formulas);
		formulas.setNameNormalisationRules(rules);
		formulas.setCharacterNormalizer(new DefaultCharacterNormalizerImpl());
	}

	protected PseudonimizationScope scope = PseudonimizationScope.DEFAULT_SCOPE;

	/**
	 * Ten spaces by default. Subclasses append this value to the hash basis.
	 */
	protected String sectorSalt = "          ";

	protected String wrap(final String value) {
		// generation is passed as text, so the default 1 becomes "1".
		return GeneratorFormat.wrap(this.drmlabel, this.prefix, String.valueOf(this.generation), this.type, value);
	}

	public void setPrefix(final String prefix) {
		this.prefix = prefix;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public void setDrmlabel(final String drmlabel) {
		// The label is checked by GeneratorFormat before it is stored.
		GeneratorFormat.validateDrmLabel(drmlabel);
		this.drmlabel = drmlabel;
	}

	public void setOnlyIfProvided(final boolean onlyIfProvided) {
		this.onlyIfProvided = onlyIfProvided;
	}

    public void setScope(final PseudonimizationScope scope) {
        this.scope = scope;
    }

	public void setSectorSalt(final String sectorSalt) {
		this.sectorSalt = sectorSalt;
	}
}
