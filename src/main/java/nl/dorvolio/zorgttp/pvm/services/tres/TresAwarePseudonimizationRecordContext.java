/*
 * Wraps a DefaultPseudonimizationRecordContext and defers TRES decryption until a value is read.
 * setValue marks the record when a non-empty value is stored under a label matching
 * tresLabelMatchExpression. The first later read through getValue or getLabeledValues sends every
 * matching label's value to TRES in one request and writes the decrypted values back into the
 * wrapped context. All other methods delegate unchanged. The flag is cleared before the request,
 * so one mark causes at most one request, and a later matching setValue marks the record again.
 * The credentials and HTTP client must be set before the first read.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.zorgttp.core.util.http.HttpProxyClient;

/**
 * A proxy to {@link DefaultPseudonimizationRecordContext} that delays processing of marked fields until a request for
 * get the value. Intended for bulking and merging of TRES operations. The marking criterion is set by the
 * tresLabelMatchExpression().
 */
class TresAwarePseudonimizationRecordContext
		implements PseudonimizationRecordContext {

	/**
	 * It is read and cleared under the instance lock, so only one thread starts the decryption for
	 * a given mark.
	 */
	private volatile boolean requiresDecryption = false;
	private DefaultPseudonimizationRecordContext context;
	/**
	 * The pattern must match the whole label through String.matches. For example, "tres:bsn"
	 * matches and "bsn" does not.
	 */
	private String tresLabelMatchExpression = "^tres:.*";
	private TresCredentialsBean tresCredentials;
	private HttpProxyClient httpProxyClientFactory;

	TresAwarePseudonimizationRecordContext() {
		// Any getValue on the wrapped context first runs startDecryption. Reading a label through
		// this wrapper therefore always sees decrypted values once the record is marked.
		context = new DefaultPseudonimizationRecordContext() {
			@Override
			public String getValue(String label) {
				TresAwarePseudonimizationRecordContext.this.startDecryption();
				return super.getValue(label);
			}
		};
	}

	private void startDecryption() {
		synchronized (this) {
			if (!requiresDecryption)
				return;
			// Clearing the flag before the reads below is required. Each context.getValue call
			// re-enters startDecryption, which now returns immediately instead of recursing.
			requiresDecryption = false;
		}
		Map<String, String> tresInput = new LinkedHashMap<String, String>();
		// The labels are copied so that writing results back with setValue does not iterate the
		// wrapped context's live key set.
		Collection<String> labels = new LinkedList<String>();
		labels.addAll(context.getLabeledValues().keySet());
		// Every matching label is sent, including those with empty values. For example, {tres:a=x,
		// name=y, tres:b=""} sends {tres:a=x, tres:b=""}.
		for (String label : labels)
			if (label.matches(tresLabelMatchExpression))
				tresInput.put(label, context.getValue(label));

		// If this throws, the flag is already false, so no new request is made until a matching
		// label is set again.
		TresDecryption tres = callTres(tresInput, tresCredentials);
		Map<String, String> tresOutput = tres.getResult();

		// Only labels present in the output are overwritten. Other labels keep their stored value.
		for (String label : labels)
			if (tresOutput.containsKey(label))
				context.setValue(label, tresOutput.get(label));
	}

	/**
	 * A hook that subclasses override to route the request elsewhere, as TresDecryptionCallable
	 * does through the bulk decryptor.
	 */
	protected TresDecryption callTres(Map<String, String> tresInput, TresCredentialsBean credentials) {
		return new TresDecryption(tresInput, credentials, httpProxyClientFactory);
	}

	@Override
	public String getValue(String label) {
		return context.getValue(label);
	}

	@Override
	public void setValue(String label, String value) {
		// Null and empty values never mark the record, but they are still stored.
		if (value != null && !value.isEmpty())
			markNonEmptyLabelForTres(label);

		context.setValue(label, value);
	}

	private void markNonEmptyLabelForTres(String label) {

		if (label.matches(tresLabelMatchExpression))
			requiresDecryption = true;
	}

	@Override
	public boolean isValueValid(String label, PseudonimizationScope scope) {
		return context.isValueValid(label, scope);
	}

	@Override
	public boolean isValueValid(String label) {
		return context.isValueValid(label);
	}

	@Override
	public boolean isValueProvided(String label) {
		return context.isValueProvided(label);
	}

	@Override
	public void invalidateValue(String label, PseudonimizationScope scope) {
		context.invalidateValue(label, scope);
	}

	@Override
	public boolean isBSNValid(PseudonimizationScope scope) {
		return context.isBSNValid(scope);
	}

	@Override
	public boolean isBSNProvided() {
		return context.isBSNProvided();
	}

	@Override
	public String getBSN() {
		return context.getBSN();
	}

	@Override
	public void setBSN(String bsn) {
		context.setBSN(bsn);
	}

	@Override
	public String getSourceRef() {
		return context.getSourceRef();
	}

	@Override
	public void setSourceRef(String ref) {
		context.setSourceRef(ref);
	}

	@Override
	public void setPseudonymLineID(String id) {
		context.setPseudonymLineID(id);
	}

	@Override
	public String getPseudonymLineID() {
		return context.getPseudonymLineID();
	}

	@Override
	public String getBirthdate() {
		return context.getBirthdate();
	}

	@Override
	public Date getBirthdateAsDate() throws ParseException {
		return context.getBirthdateAsDate();
	}

	@Override
	public String getType() {
		return context.getType();
	}

	@Override
	public void invalidateBirthdate(PseudonimizationScope scope) {
		context.invalidateBirthdate(scope);
	}

	@Override
	public void invalidateBSN(PseudonimizationScope scope) {
		context.invalidateBSN(scope);
	}

	@Override
	public boolean isBirthdateValid(PseudonimizationScope scope) {
		return context.isBirthdateValid(scope);
	}

	@Override
	public boolean isBirthdateProvided() {
		return context.isBirthdateProvided();
	}

	@Override
	public void setBirthdate(String birthDate) {
		context.setBirthdate(birthDate);
	}

	@Override
	public void setType(String type) {
		context.setType(type);
	}

	/**
	 * A configuration pass-through that is not part of the interface.
	 */
	public void setBirthDatePattern(String birthDatePattern) {
		context.setBirthDatePattern(birthDatePattern);
	}

	@Override
	public String getGender() {
		return context.getGender();
	}

	@Override
	public String getInitials() {
		return context.getInitials();
	}

	@Override
	public void invalidateGender(PseudonimizationScope scope) {
		context.invalidateGender(scope);
	}

	@Override
	public void invalidateInitials(PseudonimizationScope scope) {
		context.invalidateInitials(scope);
	}

	@Override
	public boolean isGenderProvided() {
		return context.isGenderProvided();
	}

	@Override
	public boolean isGenderValid(PseudonimizationScope scope) {
		return context.isGenderValid(scope);
	}

	@Override
	public boolean isInitialsProvided() {
		return context.isInitialsProvided();
	}

	@Override
	public boolean isInitialsValid(PseudonimizationScope scope) {
		return context.isInitialsValid(scope);
	}

	@Override
	public void setGender(String gender) {
		context.setGender(gender);
	}

	@Override
	public void setInitials(String initials) {
		context.setInitials(initials);
	}

	@Override
	public String getFirstname() {
		return context.getFirstname();
	}

	@Override
	public void invalidateFirstname(PseudonimizationScope scope) {
		context.invalidateFirstname(scope);
	}

	@Override
	public boolean isFirstnameProvided() {
		return context.isFirstnameProvided();
	}

	@Override
	public boolean isFirstnameValid(PseudonimizationScope scope) {
		return context.isFirstnameValid(scope);
	}

	@Override
	public void setFirstname(String firstname) {
		context.setFirstname(firstname);
	}

	@Override
	public void invalidateName(PseudonimizationScope scope) {
		context.invalidateName(scope);
	}

	@Override
	public boolean isNameProvided() {
		return context.isNameProvided();
	}

	@Override
	public boolean isNameValid(PseudonimizationScope scope) {
		return context.isNameValid(scope);
	}

	@Override
	public void setName(String name) {
		context.setName(name);
	}

	@Override
	public String getName() {
		return context.getName();
	}

	@Override
	public void invalidateValue(String label) {
		context.invalidateValue(label);
	}

	public void setLenientDateParsing(boolean lenientDateParsing) {
		context.setLenientDateParsing(lenientDateParsing);
	}

	public boolean isLenientDateParsing() {
		return context.isLenientDateParsing();
	}

	/**
	 * Decryption runs first, so the returned map already holds the decrypted values.
	 */
	@Override
	public Map<String, String> getLabeledValues() {
		startDecryption();
		return context.getLabeledValues();
	}

	@Override
	public void setAdditionalSourceRefLabel(String additionalValidationDetailField) {
		context.setAdditionalSourceRefLabel(additionalValidationDetailField);
	}

	@Override
	public String getAdditionalSourceRef() {
		return context.getAdditionalSourceRef();
	}

	/**
	 * The same pattern decides both marking and which labels are sent. Changing it after values
	 * are set affects only later reads and marks.
	 */
	public void setTresLabelMatchExpression(String tresLabelMatchExpression) {
		this.tresLabelMatchExpression = tresLabelMatchExpression;
	}

	public void setTresCredentials(TresCredentialsBean tresCredentials) {
		this.tresCredentials = tresCredentials;
	}

	public void setHttpProxyClientFactory(HttpProxyClient httpProxyClientFactory) {
		this.httpProxyClientFactory = httpProxyClientFactory;
	}

}
