/*
 * Counts records per type as they are validated and publishes the totals, with a summed error
 * count, under "statistics" in the report context. validate maps each record to its type, or to
 * NO_TYPE when the record or its type is null. count then applies the include and exclude filters
 * before updating the totals. beforeFirstRecord clears all counters, so each run starts from zero.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurence;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

public class RecordStatisticsForReporting implements PseudonimizationRecordContextValidator, ReportContributor {

	public static final String REPORT_KEY = "statistics";
    public static final String NO_TYPE = "NO_TYPE";
	private String keyForOccurrenceCounts = "errorsSummary";
    private Map<String, Long> recordCounters = new HashMap<String, Long>();
    /**
     * Types in the order they were first counted. Each appears once, because it is added only when
     * its counter is created.
     */
    private List<String> recordTypes = new ArrayList<String>();
	private long recordCount = 0;
    private List<String> include;
    private List<String> exclude;


    @Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
        if(pc!=null && pc.getType()!=null){
            count(pc.getType());
        }else{
            // NO_TYPE goes through the same include and exclude filters as real types.
            count(NO_TYPE);
        }
		return null;
	}

    private void count(String type){

        // A null include list admits every type, and a type in both lists is excluded. Filtered
        // records are left out of recordCount too.
        if(include!=null && !include.contains(type)){
            return;
        }
        if(exclude!=null && exclude.contains(type)){
            return;
        }

        recordCount++;
        Long previousCount = recordCounters.get(type);
        if(previousCount==null){
            recordCounters.put(type,1l);
            recordTypes.add(type);
        }else{
            recordCounters.put(type,previousCount+1);
        }
    }

	@Override
	public ValidationDescription beforeFirstRecord() {
        resetCounters();
		return null;
	}

    private void resetCounters() {
        recordCounters.clear();
        recordTypes.clear();
        recordCount = 0;
    }

    @Override
	public ValidationDescription afterLastRecord() {
		return null;
	}


	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		// not needed
	}

	@Override
	public String addContribution(Map<String, Object> reportContext) {
        Map<String, Object> contrib = new HashMap<String, Object>();
        contrib.put("recordCount", recordCount);
        // recordTypes is copied, but countForType is the live map, so a later reset also empties
        // what was published.
        contrib.put("recordTypes", new HashSet<String>(recordTypes));
        contrib.put("errorCount",calculateErrorCount(reportContext));
        contrib.put("countForType",recordCounters);
		reportContext.put(REPORT_KEY, contrib);
		return REPORT_KEY;
	}

	@SuppressWarnings("unchecked")
    private Long calculateErrorCount(Map<String, Object> reportContext){
		// Sums the occurrence counts stored under the configured key, e.g. occurrences of 3 and 4
		// give 7. When the key is null or absent, errorCount is published as null.
		if(keyForOccurrenceCounts!= null && reportContext.containsKey(keyForOccurrenceCounts)){
			Collection<ValidationDescriptionOccurence> occurrences =
					(Collection<ValidationDescriptionOccurence>)reportContext.get(keyForOccurrenceCounts);
			long errorCount = 0;
			for (ValidationDescriptionOccurence occ : occurrences) {
				errorCount += occ.getOccurence();
			}
			return errorCount;
		}
		return null;
	}

	public void setKeyForOccurrenceCounts(String keyForOccurrenceCounts) {
		this.keyForOccurrenceCounts = keyForOccurrenceCounts;
	}

    public void setInclude(List<String> include){
        this.include = include;
    }

    public void setExclude(List<String> exclude){
        this.exclude = exclude;
    }
}
