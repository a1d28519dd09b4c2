package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A diagnostic will be reported for a input document when
 * one or more locations are found (aka data locations)
 * for which an issue was found.
 *
 */
public class Diagnostic {

    private String code;
    private String returnCode;
    /**
     * Starts empty and is handed out by getLocations(), so callers add locations to this list in
     * place and it is never null.
     */
    private List<String> locations = new ArrayList<String>();
    private String details;

    public String getCode() {
        return code;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public List<String> getLocations() {
        return locations;
    }

    public String getDetails() {
        return details;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        // This is the text Validator logs for each diagnostic when its logging is enabled.
        return new ToStringBuilder(this)
                .append("code", code)
                .append("returnCode", returnCode)
                .append("locations", locations)
                .append("details", details)
                .toString();
    }
}
