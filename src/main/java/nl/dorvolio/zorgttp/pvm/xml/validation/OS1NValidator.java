/*
 * Checks the initials, name, birthdate and gender of a pseudonymisation record context using the
 * inherited validity checks. It marks each failing field invalid on the context and builds an
 * error description for it. The factory must be set through setValidationDescriptionFactory before
 * validate runs, because it is used unchecked. Error codes stay 0 and field names keep their fixed
 * labels until configured. No state is kept between records, so the before and after hooks report
 * nothing.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.GeneratorOS1N;

import org.apache.commons.lang3.StringUtils;

public class OS1NValidator extends GeneratorOS1N implements PseudonimizationRecordContextValidator {

	private ValidationDescriptionFactory factory;
	private int codeInitialsInvalid = 0;
	private int codeGenderInvalid = 0;
	private int codeNameEmpty = 0;
	private int codeNameInvalid = 0;
	private int codeBirthdateMissing = 0;
	private String fieldNameInitials = "INITIALS"; 
	private String fieldNameGender = "GENDER";
	private String fieldNameBirthdate = "BIRTHDATE";
	private String fieldNameName = "NAME";
	
	
	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		// Every failure is collected, so all four checks run and all invalidations are applied,
		// even though only one description is returned.
		List<ValidationDescription> descr = new ArrayList<ValidationDescription>();
		
		if (!isInitialsValid(pc.getInitials(),pc.getFirstname())) {
			// scope is inherited. The field is invalidated whatever description is finally
			// returned.
			pc.invalidateInitials(scope);
			descr.add(factory.create(codeInitialsInvalid,fieldNameInitials,"Initials required",pc.getInitials(),
					pc.getSourceRef(),false,pc.getAdditionalSourceRef()));
		}
		
		if (!isNameValid(pc.getName())) {
			pc.invalidateName(scope);
			// A failing name gets one of two codes: codeNameEmpty when it is null, empty or
			// whitespace, and codeNameInvalid otherwise.
			if (StringUtils.isBlank(pc.getName())) {
				descr.add(factory.create(codeNameEmpty,fieldNameName,"Empty name",pc.getName(),
						pc.getSourceRef(),false,pc.getAdditionalSourceRef()));				
			}
			else {
				descr.add(factory.create(codeNameInvalid,fieldNameName,"Invalid name",pc.getName(),
						pc.getSourceRef(),false,pc.getAdditionalSourceRef()));
			}
		}
			
		if (!pc.isBirthdateProvided()) {
			pc.invalidateBirthdate(scope);
			// The content is null because there is no birthdate value to report.
			descr.add(factory.create(codeBirthdateMissing,fieldNameBirthdate,"Birthdate required",null,
					pc.getSourceRef(),false,pc.getAdditionalSourceRef()));
		}
		
		if (!isGenderValid(pc.getGender())) {
			pc.invalidateGender(scope);
			descr.add(factory.create(codeGenderInvalid,fieldNameGender,"Invalid gender",pc.getGender(),
					pc.getSourceRef(),false,pc.getAdditionalSourceRef()));
		}
		
		// Only the first failure in check order is reported. If initials and gender both fail,
		// both are invalidated but only the initials description comes back. A null result means
		// all checks passed.
		return descr.size() == 0 ? null : descr.get(0);
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.factory = factory;
	}

	public void setCodeBirthdateMissing(int codeBirthdateMissing) {
		this.codeBirthdateMissing = codeBirthdateMissing;
	}

	public void setCodeGenderInvalid(int codeGenderInvalid) {
		this.codeGenderInvalid = codeGenderInvalid;
	}
	
	public void setCodeInitialsInvalid(int codeInitialsInvalid) {
		this.codeInitialsInvalid = codeInitialsInvalid;
	}

	public void setCodeNameInvalid(int invalidCode) {
		this.codeNameInvalid = invalidCode;
	}

	public void setFieldNameInitials(String fieldNameInitials) {
		this.fieldNameInitials = fieldNameInitials;
	}
	
	public void setFieldNameGender(String fieldNameGender) {
		this.fieldNameGender = fieldNameGender;
	}
	
	public void setFieldNameBirthdate(String fieldNameBirthdate) {
		this.fieldNameBirthdate = fieldNameBirthdate;
	}

	public void setFieldNameName(String fieldNameName) {
		this.fieldNameName = fieldNameName;
	}

	public void setCodeNameEmpty(int codeNameEmpty) {
		this.codeNameEmpty = codeNameEmpty;
	}

}
