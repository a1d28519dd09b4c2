/*
 * Counts how many records carry each normalized value of one labelled field and hands the counts
 * to the report. validate runs once per record: a missing field, or a value that is blank after
 * normalizing, is counted under a null key, and other values under the value itself.
 * beforeFirstRecord starts a new map. addContribution publishes a read-only view of the current
 * map under "fieldHistogram." plus a suffix.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.lang.StringUtils;

public class FieldValueHistogram implements
		PseudonimizationRecordContextValidator, ReportContributor {

	private static final String REPORT_KEY = "fieldHistogram";

	private String label;
	private String contextSuffix = null;
	/**
	 * LinkedHashMap keeps values in the order they were first seen and accepts the null key used
	 * for blank values.
	 */
	private Map<String, Integer> histogram = new LinkedHashMap<String, Integer>();
	private ValueNormalizer normalizer = new ValueNormalizer() {
		@Override
		public String normalize(String value) {
			return value;
		}
	};

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		// not applicable
	}

	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {

		boolean nullValue = true;
		String v = null;
		if (pc.isValueProvided(label)) {
			v = pc.getValue(label);
			v = normalizer.normalize(v);
			nullValue = StringUtils.isBlank(v);
		}
		if(nullValue){
			putNull();
		}else{
			put(v);
		}
		return null;

	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		histogram = new LinkedHashMap<String, Integer>();
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	public int put(String value) {
		if (!histogram.containsKey(value)) {
			histogram.put(value, 0);
		}
		int count = histogram.get(value) + 1;
		histogram.put(value, count);
		return count;
	}

	public int putNull() {
		return put(null);
	}

	@Override
	public String addContribution(Map<String, Object> reportContext) {
		// When no records were counted there is no contribution, and the returned key is null.
		if (histogram.entrySet().size() == 0) {
			return null;
		}
		// The suffix falls back to the label and, once set, keeps that value for later calls.
		if (contextSuffix == null) {
			contextSuffix = label;
		}
		String key = REPORT_KEY + "." + contextSuffix;
		reportContext.put(key, Collections.unmodifiableMap(histogram));
		return key;
	}

	// Configuration below this point

	public void setLabel(String label) {
		this.label = label;
	}

	public void setContextSuffix(String contextSuffix) {
		this.contextSuffix = contextSuffix;
	}

	public void setNormalizer(ValueNormalizer normalizer) {
		this.normalizer = normalizer;
	}

	public void setNormalizeToPrefix(int length) {
		this.normalizer = new ValueNormalizer() {

			int prefixLength = length;

			@Override
			public String normalize(String value) {
				// Keeps the first prefixLength characters in upper case, e.g. length 2 turns
				// "ab123" into "AB". Blank values pass through unchanged, so validate still counts
				// them as null.
				if (!StringUtils.isBlank(value)) {
					return StringUtils.left(value, prefixLength).toUpperCase();
				}
				return value;
			}

		};
	}

	public static interface ValueNormalizer {
		String normalize(String input);
	}
}
