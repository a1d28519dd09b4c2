package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

/**
 * 
 * Conditional validator delegator - is used as a delegator for an actual implementation of {@link PseudonimizationRecordContextValidator}. All delegation is only done - conditional - if the 'applies' method with the type passed, returns true.
 * 
 *
 */
public class ConditionalValidationDelegator extends AbstractConditionalValidator {

	protected PseudonimizationRecordContextValidator delegate;
	
	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		// Only per-record validation is filtered by type. Null means no finding for skipped
		// records.
		if (apply(pc.getType())) return delegate.validate(pc);
		return null;
	}

	/**
	 * The lifecycle hooks and factory injection always reach the delegate, whatever
	 * include/exclude say, so the delegate must be set before any of them run.
	 */
	@Override
	public ValidationDescription beforeFirstRecord() {
		return delegate.beforeFirstRecord();
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return delegate.afterLastRecord();
	}

	public void setDelegate(PseudonimizationRecordContextValidator delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		delegate.setValidationDescriptionFactory(factory);
	}
}
