/*
 * Hands each forwarded identity to the optional certificate field validator as its expected value,
 * then lets the parent control process it.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.santeon;

import nl.dorvolio.zorgttp.pvm.services.tres.TresOnBehalfControl;
import nl.dorvolio.zorgttp.pvm.xml.validation.DynamicCertificateFieldValidator;

public class TresOnBehalfOfValidatedHospitalControl extends TresOnBehalfControl {
    
    private DynamicCertificateFieldValidator validator;
    
    @Override
    public boolean updateOnbehalf(String forwardedIdentity) {
            //pass on to validator if configured
        if ( validator!=null ) {
            // Set before the parent call, so the validator receives the value whatever the parent
            // returns.
            validator.setExpectedValue(forwardedIdentity);
        }
        return super.updateOnbehalf(forwardedIdentity);
    }
    
    public void setValidator(DynamicCertificateFieldValidator validator) {
        this.validator = validator;
    }

}
