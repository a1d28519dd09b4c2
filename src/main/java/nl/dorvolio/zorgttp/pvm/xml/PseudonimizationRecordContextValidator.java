/*
 * Checks a record context and returns a ValidationDescription. Two further hooks return
 * descriptions around a run of records, and a setter supplies the description factory.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public interface PseudonimizationRecordContextValidator {
	
	public ValidationDescription validate(PseudonimizationRecordContext recordContext);

	public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory);

	public ValidationDescription beforeFirstRecord();

	public ValidationDescription afterLastRecord();

}
