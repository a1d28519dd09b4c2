/*
 * Decorates another record-context factory. Each context comes from the delegate, which by default
 * creates a new DefaultPseudonimizationRecordContext. The configured additional source-ref label
 * is then set on it before it is returned.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;

public class AdditionalSourceRefOnRecordContextFactory implements PseudonimizationRecordContextFactory {
	/**
	 * Replaceable through setDelegateFactory; that must happen before contexts are created if
	 * another context type is wanted.
	 */
	private PseudonimizationRecordContextFactory recordContextFactory = DefaultPseudonimizationRecordContext::new;
	private String additionalSourceRefLabel;
	
	public String getAdditionalSourceRefLabel() {
		return additionalSourceRefLabel;
	}
	
	public void setAdditionalSourceRefLabel(String additionalValidationDetailField) {
		this.additionalSourceRefLabel = additionalValidationDetailField;
	}
	
	public void setDelegateFactory(PseudonimizationRecordContextFactory recordContextFactory) {
		this.recordContextFactory = recordContextFactory;
	}
	
	@Override
	public PseudonimizationRecordContext createRecordContext() {
		final PseudonimizationRecordContext prc = recordContextFactory.createRecordContext();
		// Set on every new context, and stays null when no label was configured.
		prc.setAdditionalSourceRefLabel(additionalSourceRefLabel);
		return prc;
	}
}
