package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractConditionalValidator;

/**
 * Validate the number of records in a file against some criterion.
 * Only records of the types this validator applies to are counted and compared
 * with the {@link #expected} value.
 */
public class MatchingRecordCountValidator extends AbstractConditionalValidator implements ValidationDescriptionFactory {
    private long count = 0;
    private long expected = 0;
    /**
     * Defaults to itself, so afterLastRecord can create a description without a configured
     * factory.
     */
    private ValidationDescriptionFactory factory = this;
    private boolean fatal;
    private String sourceRef;
    private String errorMsg = "Het aantal verwachte records is %d.";
    private int code;

    /**
     * We count only those records we {@link #apply(String)}.
     * @param pc the pseudonimization record context
     * @return always null: we do not return a validation error when processing a record
     */
    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // Only the first non-null sourceRef is kept, for use in the description built after the
        // last record.
        if (pc.getSourceRef() != null && sourceRef == null)
            sourceRef = pc.getSourceRef(); // we keep track for post processing only
        if (apply(pc.getType()))
            add(pc);
        return null;
    }

    /**
     * Counts every applied record regardless of its content.
     */
    protected void add(@SuppressWarnings("unused") PseudonimizationRecordContext pc) {
        count++;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // Only count is reset per run; expected keeps its configured value.
        count = 0;
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        if (compareValues(expected, count))
            return null;
        // errorMsg receives expected and then count. The default uses only the first, e.g.
        // expected 10 and count 7 give "Het aantal verwachte records is 10.", with "7" as content.
        return factory.create(code, null,
                String.format(errorMsg, expected, count),
                String.valueOf(count),
                sourceRef, fatal, null);
    }

    /**
     * Exact equality is required; overriding this changes the criterion.
     */
    protected boolean compareValues(long expected, long actual) {
        return expected == actual;
    }

    /** no specific requirement on the validation description */
    @Override
    public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef, boolean fatal, String additionalSourceRef) {
        return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public void setExpected(long expected) {
        this.expected = expected;
    }
}
