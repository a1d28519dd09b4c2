/*
 * Builds one pseudonym from several record fields. FieldSelectors resolve each field label for the
 * current record, and the values are checked for presence and validity. They are then concatenated
 * with the sector salt and hashed with MD5, and the first 28 characters are wrapped with drmlabel,
 * prefix, generation and type. Invalid records or blank bases get a wrapped run of 28 spaces
 * instead. The selector list comes from whichever of setLabels or the two setFieldSelectors
 * methods is called last.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl.DirectFieldLabelSelector;

import org.apache.log4j.Logger;

public class BaseAggregatingGenerator implements PseudonymGenerator {

    private static final Logger logger = Logger.getLogger(BaseAggregatingGenerator.class);

    protected String prefix = "ZZ";

    protected int generation = 1;

    protected String type = "X";

    /**
     * Ordered selectors. Their order fixes the order of values in the hash basis.
     */
    protected List<FieldSelector> fieldSelectorsList = null;

    /**
     * When true, every field must also be provided, not only valid.
     */
    protected boolean onlyIfAllProvided = false;

    protected PseudonimizationScope scope = PseudonimizationScope.DEFAULT_SCOPE;

    protected String drmlabel;

    protected String sectorSalt = "          ";

    protected Formulas formulas;
    {
        formulas = new Formulas();
        try {
            formulas.setMd5(MD5Impl.getInstance());
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 algorithm makes construction fail instead of producing unusable
            // generators.
            throw new RuntimeException(e);
            // this may not ever occur.
        }
    }

    @Override
    public final String generate(final PseudonimizationRecordContext pc) {
        // Labels are resolved per record, so a selector may choose a different field each time.
        List<String> labels = fillLabelsList(pc);
        String cBasis;

        // A null selector list yields an empty list here, so generate returns null without any
        // pseudonym.
        if ((labels == null) || (labels.size() == 0)) {
            logger.error("No labels found.");
            return null;
        } else if (allValid(pc, labels)) {

            cBasis = computeBasis(pc);

            if (!isValueBlank(cBasis)) {
                // MD5 of basis plus salt, cut to its first 28 characters.
                return wrap(this.formulas.left(this.formulas.md5(cBasis + this.sectorSalt), 28));
            } else {
                // Blank padding keeps the same 28-character width as a real hash.
                return wrap("                            ");
            }
        } else {
            return wrap("                            ");
        }
    }

    /**
     * Every label must be valid in the current scope. When onlyIfAllProvided is set, every label
     * must also be provided, so a single failing label makes the result false.
     */
    protected boolean allValid(final PseudonimizationRecordContext pc, final List<String> labels) {
        boolean value = true;
        if (onlyIfAllProvided) {
            for (String label : labels) {
                value = value && pc.isValueProvided(label);
            }
        }

        for (String label : labels) {
            value = value && pc.isValueValid(label, this.scope);
        }

        return value;
    }

    /**
     * Values are joined in selector order without a separator. Each label is resolved again
     * through getValue rather than reused from fillLabelsList.
     */
    protected String computeBasis(final PseudonimizationRecordContext pc) {
        StringBuilder basisBuilder = new StringBuilder();

        for (int i = 0; i < fieldSelectorsList.size(); i++) {
            basisBuilder.append(getValue(pc, i));
        }

        return basisBuilder.toString();
    }

    protected String getValue(final PseudonimizationRecordContext pseudonimizationContext, final int index) {
        FieldSelector labelSelector = fieldSelectorsList.get(index);
        String label = labelSelector.getField(pseudonimizationContext);
        return pseudonimizationContext.getValue(label);
    }

    protected boolean isValueBlank(final String value) {
        // A value that is null or only whitespace counts as blank.
        if (value == null) {
            return true;
        }
        return value.trim().length() == 0;
    }

    protected String wrap(final String value) {
        return GeneratorFormat.wrap(this.drmlabel, this.prefix, String.valueOf(this.generation), this.type, value);
    }

    private List<String> fillLabelsList(final PseudonimizationRecordContext pc) {
        List<String> labels = new ArrayList<String>();

        if (fieldSelectorsList == null) {
            logger.error("Both label and labelSelector have not been specified.");
        } else {
            labels = new ArrayList<String>();
            for (FieldSelector fieldSelector : fieldSelectorsList) {
                String label = fieldSelector.getField(pc);
                labels.add(label);
            }
        }
        return labels;
    }

    // Setters

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public void setLabels(final List<String> labels) {
        // Each plain label becomes a DirectFieldLabelSelector, keeping the list order.
        this.fieldSelectorsList = new ArrayList<FieldSelector>(labels.size());
        for (String label : labels) {
            FieldSelector directFieldSelector = new DirectFieldLabelSelector(label);
            this.fieldSelectorsList.add(directFieldSelector);
        }
    }

    public void setFieldSelectors(final Map<String, FieldSelector> fieldSelectors) {
        this.fieldSelectorsList = new ArrayList<FieldSelector>(fieldSelectors.size());
        // Keys must be "0", "1", … up to size minus one. For example, a map with keys "0" and "2"
        // reads "0" and "1", so the second entry is null.
        for (int i = 0; i < fieldSelectors.size(); i++) {
            String key = Integer.toString(i);
            FieldSelector fieldSelector = fieldSelectors.get(key);
            fieldSelectorsList.add(fieldSelector);
        }
    }

    public void setFieldSelectors(final List<FieldSelector> fieldSelectors) {
        // The given list is stored as is, not copied.
        this.fieldSelectorsList = fieldSelectors;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setScope(final PseudonimizationScope scope) {
        this.scope = scope;
    }

    public void setOnlyIfAllProvided(final boolean onlyIfAllProvided) {
        this.onlyIfAllProvided = onlyIfAllProvided;
    }

    public void setSectorSalt(final String sectorSalt) {
        this.sectorSalt = sectorSalt;
    }

    public void setDrmlabel(final String drmlabel) {
        // Validated by GeneratorFormat before it is stored.
        GeneratorFormat.validateDrmLabel(drmlabel);
        this.drmlabel = drmlabel;
    }
}
