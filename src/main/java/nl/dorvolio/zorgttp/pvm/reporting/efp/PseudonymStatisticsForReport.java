package nl.dorvolio.zorgttp.pvm.reporting.efp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

/**
 * Gathers statistics about the valid/invalid contents of fields in the pseudonimizing process, so that the result of
 * this gathering can be added to the report context object.
 * */
public class PseudonymStatisticsForReport implements PseudonimizationRecordContextValidator, ReportContributor
{
    /**
     * Report rows are maps keyed by these names; the values are Integers, or "-" for a field
     * nothing was counted for.
     */
    public static final String LABEL = "label";
    public static final String VALID = "valid";
    public static final String VALID_AS_PERCENTAGE = "percValid";
    public static final String INVALID = "invalid";
    public static final String INVALID_AS_PERCENTAGE = "percInvalid";
    public static final String TOTAL = "total";
    public static final String[] DEFAULT_FIELDS_OF_INTEREST =
        new String[] { "built-in:BSN", "mitsnr"};
    public static String REPORT_CONTEXT_KEY = "pseudonymStatistics";

    /**
     * Per-field counts keyed by label. They add up over every record this instance validates. A
     * label appears in valid only if it also appears in totals.
     */
    Map<String, Integer> totals = new HashMap<String, Integer>();
    Map<String, Integer> valid = new HashMap<String, Integer>();
    List<String> fieldsOfInterest = Arrays.asList(DEFAULT_FIELDS_OF_INTEREST);

    /**
     * Adds one to the field's count, starting from 0 when the field is absent. Returns the count
     * before this increment, because Map.put returns the previous value.
     */
    int increment(String field, Map<String, Integer> tally)
    {
        if (!tally.containsKey(field))
        {
            tally.put(field, 0);
        }
        return tally.put(field, tally.get(field) + 1);
    }

    /**
     * Every counted value adds to totals; only valid ones also add to valid.
     */
    int add(String field, boolean isValid)
    {
        if (isValid)
        {
            increment(field, valid);
        }
        return increment(field, totals);
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc)
    {
        // A label listed twice is counted twice for each record.
        for (String label : fieldsOfInterest)
        {
            // prevents unintentionally built totals for fields not contained in the xml
            if (pc.getValue(label) != null)
            {
                add(label, pc.isValueValid(label));
            }
        }
        // Never rejects a record; this class only gathers counts.
        return null;
    }

    @Override
    public ValidationDescription beforeFirstRecord()
    {
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord()
    {
        return null;
    }

    /**
     * Creates a matrix of label-(valid/invalid/total) records of which count/percentages are of interest in a report.
     *
     * One record per field of interest: label/valid/%valid/invalid/%invalid/total. Fields for which no values were
     * counted get "-" for the counts and percentages and a total of 0.
     */
    public List<Map<String, Object>> report()
    {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // add a line for each field of interest
        for (String field : fieldsOfInterest)
        {
            Map<String, Object> line = new HashMap<String, Object>();
            line.put(LABEL, field);

            // A field is in totals only after at least one value was counted, so total is never 0
            // below.
            if (totals.containsKey(field))
            {
                int total = totals.get(field);
                int valid = this.valid.containsKey(field) ? this.valid.get(field) : 0;
                int invalid = total - valid;
                // percInvalid is derived from percValid, so the two always add up to 100. Example:
                // 2 valid of 3 gives 66.7, rounded to 67, leaving 33 invalid.
                int percValid = Math.round(valid * 100.0f / total);
                int percInvalid = 100 - percValid;
                line.put(VALID, valid);
                line.put(VALID_AS_PERCENTAGE, percValid);
                line.put(INVALID, invalid);
                line.put(INVALID_AS_PERCENTAGE, percInvalid);
                line.put(TOTAL, total);
            }
            else
            {
                // no values were counted for this field
                line.put(VALID, "-");
                line.put(VALID_AS_PERCENTAGE, "-");
                line.put(INVALID, "-");
                line.put(INVALID_AS_PERCENTAGE, "-");
                line.put(TOTAL, 0);
            }
            result.add(line);
        }
        return result;
    }

    @Override
    public String addContribution(Map<String, Object> reportContext)
    {
        // Replaces any earlier entry under the same key with a freshly built report.
        reportContext.put(REPORT_CONTEXT_KEY, this.report());
        return REPORT_CONTEXT_KEY;
    }

    /**
     * Report lines follow this list's order. The list is stored as given, not copied.
     */
    public void setFieldsOfInterest(List<String> fieldsOfInterest)
    {
        this.fieldsOfInterest = fieldsOfInterest;
    }

	public void setValidationDescriptionFactory(
			ValidationDescriptionFactory factory) {
	}
}
