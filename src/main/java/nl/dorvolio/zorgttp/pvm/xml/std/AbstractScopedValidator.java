/*
 * Gives validators a configurable scope that they use when invalidating a labelled value in a
 * record context.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;

public class AbstractScopedValidator {
	protected PseudonimizationScope scope;

	protected void invalidateValue(PseudonimizationRecordContext pc, String label) {
		// Without a scope the context's unscoped invalidation is used; otherwise the label is
		// invalidated only within that scope.
		if (scope == null) {
			pc.invalidateValue(label);
		} else {
			pc.invalidateValue(label, scope);
		}
	}

	public void setScope(PseudonimizationScope scope) {
		this.scope = scope;
	}
	
	public PseudonimizationScope getScope() {
		return scope;
	}

}
