package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Generates a pseudonym from the birthdate and the BSN.
 */
public class GeneratorBSNPlus extends JustifyingAggregatingGenerator implements InitializingBean {
	private static Log log = LogFactory.getLog(GeneratorBSNPlus.class);

	private static final String PATTERN_DATE_OUTPUT = "yyyyMMdd";

	private String labelBSN = "built-in:BSN";
	private String labelBirthdate = "built-in:dateOfBirth";
	private String patternBirthdate = "yyyyMMdd";
	/* Flag intended to detect wether or not the caller sets the pattern
	 * This way, if the field is 'built-in:dateOfBirth', we bypass the processing of the dateformatter as it is already normalized
	 */
	private boolean patternBirthdateWasSet = false;
	//=============================================================
	// non spring configured
	//=============================================================
	private int bsnLabelIndex;
	private int birthdayLabelIndex;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own formatter.
	 */
	private final ThreadLocal<DateFormat> birthdayDateFormatterOutputHolder = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat(PATTERN_DATE_OUTPUT);
		}
	};

	private final ThreadLocal<DateFormat> birthdayDateFormatterInputHolder = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// The pattern is read when a thread first uses the formatter, so a later
			// setPatternBirthdate does not reach threads that have already parsed.
			DateFormat format = new SimpleDateFormat(patternBirthdate);
			// Strict parsing rejects dates such as month 13 instead of rolling them into the next
			// year.
			format.setLenient(false);
			return format;
		}
	};


	/**
	 * Type "E" and prefix "OS" by default, with onlyIfAllProvided switched on.
	 */
	public GeneratorBSNPlus(){
		type = "E";
		prefix = "OS";
		onlyIfAllProvided = true;
	}


	@Override
	protected String getValue(PseudonimizationRecordContext pc, int i) {
		// Dispatch relies on the order fixed in initializeLabels. Any other index means labels and
		// indexes disagree, so it throws.
		if (i == bsnLabelIndex){
			return super.getValue(pc, i);
		}else if(i == birthdayLabelIndex){
			return getFormattedBirthDay(pc);
		}else{
			// in the wrong spring config: labels are not matching here !
			throw new IllegalArgumentException("there is no labeled field for index: " + i + " in this Generator");
		}
	}


	/**
	 * Returns the birthdate as yyyyMMdd, e.g. 5 March 1980 gives "19800305". Returns null after
	 * logging when parsing fails.
	 */
	protected String getFormattedBirthDay(PseudonimizationRecordContext pc) {
		try {
			final Date birthDay = getBirthdateAsDate(pc);
			return getOutputBirthdayDateFormatter().format(birthDay);
		} catch (ParseException e) {
			log.error("couldn't parse birthDate due to: " + e, e);
			return null;
		}

	}

	private Date getBirthdateAsDate(PseudonimizationRecordContext pc) throws ParseException {
		// The built-in field is already a date, so parsing is skipped unless a pattern was set
		// explicitly.
		if ("built-in:dateOfBirth".equals(labelBirthdate) && !patternBirthdateWasSet) {
			return pc.getBirthdateAsDate();
		} else {
			return getInputBirthdayDateFormatter().parse(pc.getValue(labelBirthdate));
		}
	}

	private DateFormat getOutputBirthdayDateFormatter() {
		return this.birthdayDateFormatterOutputHolder.get();
	}
	
	private DateFormat getInputBirthdayDateFormatter() {
		return this.birthdayDateFormatterInputHolder.get();
	}

	// ===============================================================================
	// SPRING
	// - initialization
	// ===============================================================================

	@Override
	public void afterPropertiesSet() throws Exception {
		// Justifiers are keyed by labelBSN, which is final only after all setters have run.
		initializeJustifiers();
		initializeLabels();
	}


	private void initializeJustifiers() {
		// build map
		Map<String, Justifier> justifierMapping = new HashMap<String, Justifier>();
		// add for BSN
		justifierMapping.put(labelBSN, createBSNJustifier());

		setJustifiers(justifierMapping);
	}

	private Justifier createBSNJustifier() {
		// trim + left pad 
		TrimJustifier trim = new TrimJustifier();

		LeftPadJustifier leftPadJustifier = new LeftPadJustifier();
		// The BSN is trimmed, then left-padded with "0" to 9 chars, e.g. " 1234567 " becomes
		// "001234567".
		leftPadJustifier.setPadStr("0");
		leftPadJustifier.setSize(9);

		JustifierSequence justifiers = new JustifierSequence();
		justifiers.setSequence(Arrays.asList(new Justifier[]{trim, leftPadJustifier}));
		return justifiers;
	}

	private void initializeLabels() {
		// Birthdate is at index 0 and BSN at index 1. The two index fields below must match this
		// order.
		setLabels( Arrays.asList( labelBirthdate, labelBSN ));
		birthdayLabelIndex = 0;
		bsnLabelIndex = 1;
	}

	// ===============================================================================
	// set methods - spring initialization
	// ===============================================================================
	/**
	 * name of formula field holding the bsn of a PC. Defaults to 'built-in:BSN'
	 * @param labelBSN
	 */
	public void setLabelBSN(String labelBSN) {
		Assert.state( !StringUtils.isBlank(labelBSN), "labelBSN cannot be empty" );
		this.labelBSN = labelBSN;
	}
	/**
	 * name of formula field holding the birthdate. Defaults to 'built-in:dateOfBirth' (pattern is ignored when the built-in field is used and no pattern is set)
	 * @param labelBirthdate
	 */
	public void setLabelBirthdate(String labelBirthdate) {
		Assert.state( !StringUtils.isBlank(labelBirthdate), "labelBirthdate cannot be empty" );
		this.labelBirthdate = labelBirthdate;
	}
	/**
	 * pattern used to parse the {@link #setLabelBirthdate(String) birthdate field}
	 * defaults to 'yyyyMMdd'
	 * @param patternBirthdate
	 */
	public void setPatternBirthdate(String patternBirthdate) {
		Assert.state( !StringUtils.isBlank(patternBirthdate), "pattern birthdate cannot be empty" );
		this.patternBirthdate = patternBirthdate;
		// Marks the pattern as explicit, so even the built-in birthdate field is then parsed with
		// it.
		this.patternBirthdateWasSet = true;
	}

}
