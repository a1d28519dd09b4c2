/*
 * Reports a certificate problem once per run. The per-record and start hooks return nothing.
 * afterLastRecord takes the error held by the injected CertificateValidator and, only when that
 * error is fatal, rewraps its message through the factory. The result is a fatal description under
 * the configured code, with empty field, content and source references. The factory, the validator
 * and the code must be set before afterLastRecord runs.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.service.validator.CertificateValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

public class CertificateContextValidator implements
		PseudonimizationRecordContextValidator {

	private ValidationDescriptionFactory factory;
	private CertificateValidator certificateValidator;
	private Integer code;
	
	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		ValidationDescription error = certificateValidator.getValidationError();
		// A non-fatal certificate error is dropped, not reported.
		if (error != null && error.isFatal()) {
			return factory.create(code, "", error.getErrorMsg(), "", "", true, "");
		} else {
			return null;
		}
	}

	@Override
	public void setValidationDescriptionFactory(
			ValidationDescriptionFactory factory) {
		this.factory = factory;
	}
	
	public void setCertificateValidator(CertificateValidator certificateValidator) {
		this.certificateValidator = certificateValidator;
	}
	
	public void setCode(Integer code) {
		this.code = code;
	}

}
