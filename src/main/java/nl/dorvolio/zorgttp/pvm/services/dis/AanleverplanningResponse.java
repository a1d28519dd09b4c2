/*
 * Holds one answer of the aanleverplanning web service: either a status with its error
 * description, or an exception recorded as a technical problem with no status. Only the exact
 * status VERWACHT counts as expected.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import com.mimedex.dis.pvm.types.Aanleverplanning;

public class AanleverplanningResponse
{
    public static final String EXPECTED = "VERWACHT";
    private final String status;
    private final String errorDescription;
    private final boolean technicalProblem;

    public AanleverplanningResponse(String status, String errorDescription)
    {
        this.status = status;
        this.errorDescription = errorDescription;
        this.technicalProblem = false;
    }

    public AanleverplanningResponse(Exception e)
    {
        this.status = null;
        this.errorDescription = e.getMessage();
        this.technicalProblem = true;
    }

    public AanleverplanningResponse(Aanleverplanning result)
    {
        this.status = result.getStatus();
        this.errorDescription = result.getErrorDescription();
        this.technicalProblem = false;
    }

    /**
     * Calling equals on the constant keeps a null status, as set by the exception constructor,
     * from throwing; it then yields false.
     */
    public boolean isExpected()
    {
        return EXPECTED.equals(status);
    }

    public String getStatus()
    {
        return status;
    }

    public String getErrorDescription()
    {
        return errorDescription;
    }

    public boolean isTechnicalProblem()
    {
        return technicalProblem;
    }
}
