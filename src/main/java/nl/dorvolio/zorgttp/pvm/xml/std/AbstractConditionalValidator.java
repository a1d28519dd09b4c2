/*
 * Base for record-context validators that only run for some record types. Subclasses call apply
 * with the record type and skip validation when it returns false. The inherited scope decides how
 * values get invalidated.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.Collection;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

public abstract class AbstractConditionalValidator extends AbstractScopedValidator implements PseudonimizationRecordContextValidator {
	private Collection<String> exclude;
	private Collection<String> include;
	
	@Override
	public abstract ValidationDescription validate(PseudonimizationRecordContext pc);

	/**
	 * With neither list set, every type applies. A set exclude list wins and include is then
	 * ignored, so exclude {"03"} rejects "03" and accepts "04", while include {"03"} accepts only
	 * "03".
	 */
	protected boolean apply(String type) {
		if (exclude == null && include == null) return true;
		if (exclude != null) return !exclude.contains(type);
		return include.contains(type);
	}

	public void setExclude(Collection<String> exclude) {
		this.exclude = exclude;
	}
	
	public void setInclude(Collection<String> include) {
		this.include = include;
	}
}
