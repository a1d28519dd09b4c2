/*
 * Immutable outcome of an aanleverplanning check: its status plus an optional message and detail,
 * which feed the validation description built by the record validator.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

public class AanleverplanningResult
{
    private final String errorMessage;
    private final String errorDetail;
    private final AanleverPlanningResultStatus status;

    public AanleverplanningResult(AanleverPlanningResultStatus state, String errorMessage, String errorDetail)
    {
        this.status = state;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    public AanleverPlanningResultStatus getStatus()
    {
        return status;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getErrorDetail()
    {
        return errorDetail;
    }
}
