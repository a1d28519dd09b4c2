/*
 * Wraps another record validator, counts how many of its calls return an error, and reports one
 * summary description at the end of a run. Each hook forwards to the wrapped validator and passes
 * the result through count, which tallies invocations and errors and remembers the field of the
 * last error. afterLastRecord builds the summary in reportCount; its content step also stores a
 * ValidationStatistics snapshot that addContribution puts into the report context.
 * beforeFirstRecord resets the counters, so each run must begin with it.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

public class CountingDelegator implements
        PseudonimizationRecordContextValidator, ReportContributor {

    /**
     * Builds plain ValidationDescriptions and stays in use until setValidationDescriptionFactory
     * replaces it.
     */
    @SuppressWarnings("serial")
    private static final ValidationDescriptionFactory DEFAULT_FACTORY = 
        new ValidationDescriptionFactory() {
            
            @Override
            public ValidationDescription create(int code, String field, String errorMsg,
                    String content, String sourceRef, boolean fatal, String additionalSourceRef) {
                return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
            }
    };

    /**
     * Stays null until a summary is built in the current run.
     */
    protected ValidationStatistics statsForReport;
    
    private String keyForReport = "counterStats";
    private PseudonimizationRecordContextValidator validator;
    private ValidationDescriptionFactory factory = DEFAULT_FACTORY;
    private long invocations = 0;
    private long errors = 0;
    /**
     * When true, single errors are not passed on to the caller, and only the summary is returned.
     */
    private boolean swallow = true;
    /**
     * When true, a summary is produced even when no error was counted.
     */
    private boolean statsForZero = false;
    
    // results:
    private String field = "-";
    private int code;
    private String errorMsg = "";
    
    // configuration
    private long fatalThreshold = Long.MAX_VALUE;
    
    @Override
    public ValidationDescription beforeFirstRecord() {
        invocations = 0;
        errors = 0;
        field = "-";
        statsForReport = null;
        // The start and end hooks count as invocations too, so a run of 10 records counts 12.
        return this.count(validator.beforeFirstRecord());
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        return this.count(validator.validate(pc));
    }

    @Override
    public ValidationDescription afterLastRecord() {
        ValidationDescription last = this.count(validator.afterLastRecord());
        return reportCount(last);
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    private ValidationDescription reportCount(ValidationDescription last) {
        // With no errors and statsForZero off, the wrapped validator's last result is returned, or
        // null when swallowing.
        if (statsForZero || errors != 0) {
            String stats = content(errors, invocations);
            // The summary carries no source references, and its fatal flag comes from the
            // threshold check.
            return factory.create(this.code, this.field, this.errorMsg, stats, null, fatal(errors, invocations), null);
        }

        return (swallow ? null : last);
    }

    protected boolean fatal(long errors, long invocations) {
    
        // Fewer than 3 invocations are never fatal. Otherwise the comparison is strict: with a
        // threshold of 5, 6 errors are fatal and 5 are not.
        if (invocations < 3) { return false; }    
        
        return (errors > this.fatalThreshold);
    }

    /**
     * The default content is the error count as decimal text, such as "4"; subclasses can override
     * it.
     */
    protected String contentInternal(long errors, long invocations) {
        return String.valueOf(errors);
    }
    
    ValidationDescription count(ValidationDescription message) {
        this.invocations += 1;
        if (message != null) {
            this.errors += 1;
            // last wins
            this.field = message.getField();
        }

        return (swallow ? null : message);
    }

    protected String content(long errors, long invocations) {
        ValidationStatistics v = new ValidationStatistics();
        v.errors = errors;
        v.invocations = invocations;
        v.delegator = this;

        // kept for the report contribution
        this.statsForReport = v;
        
        return contentInternal(errors, invocations);
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        // Stores the latest snapshot under the key, which may be null when no summary was built in
        // this run.
        reportContext.put(keyForReport, this.statsForReport);
        return this.keyForReport;
    }

    
    public void setKeyForReport(String keyForReport) {
        this.keyForReport = keyForReport;
    }
    
    public void setSwallow(boolean swallow) {
        this.swallow = swallow;
    }
    
    public void setCode(int code) {
        this.code = code;
    }

    public void setValidator(PseudonimizationRecordContextValidator validator) {
        this.validator = validator;
    }
    
    public void setErrorMessage(String errorMsg) {
        this.errorMsg  = errorMsg;
    }
    
    public void setFatalThreshold(long fatalThreshold) {
        this.fatalThreshold = fatalThreshold;
    }

    public void setStatsForZero(boolean statsForZero) {
        this.statsForZero = statsForZero;
    }
    
    /**
     * Snapshot of one run's counts with a link back to its delegator, filled in by content.
     */
    public class ValidationStatistics {
        long errors = 0;
        long invocations = 0;
        CountingDelegator delegator;

        public long getErrors() {
            return this.errors;
        }

        public long getInvocations() {
            return this.invocations;
        }

        public CountingDelegator getDelegator() {
            return this.delegator;
        }
    }
}
