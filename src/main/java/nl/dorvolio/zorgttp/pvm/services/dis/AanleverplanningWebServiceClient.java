/*
 * Sends one aanleverplanning check to the Pvm port injected through setAanleverplanningPort and
 * wraps the outcome in an AanleverplanningResponse. Any exception is logged and carried inside the
 * returned response instead of being thrown, including one from a port that was never set or from
 * building the request. So callers must check the response for failure and need not catch
 * anything.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import com.mimedex.dis.pvm.Pvm;
import com.mimedex.dis.pvm.types.CheckAanleverplanning;
import com.mimedex.dis.pvm.types.CheckAanleverplanningResponse;

import org.apache.log4j.Logger;

/**
 * A SOAP client for the pvm aanleverplanning.
 */
public class AanleverplanningWebServiceClient {

	private static final Logger LOGGER = Logger.getLogger(AanleverplanningWebServiceClient.class);
	private Pvm aanleverplanningPort;

	public AanleverplanningResponse checkAanleverPlanning(final String userName, final String fileName, String pvm, String cert) {
		try {
			CheckAanleverplanning parameters = createParameters(userName, fileName, pvm, cert);
			CheckAanleverplanningResponse response = aanleverplanningPort.checkAanleverplanning(parameters);
			return new AanleverplanningResponse(response.getResult());
		} catch (Exception e) {
			LOGGER.error("Failed to consult aanleverplanning due to: " + e.getMessage(), e);
			return new AanleverplanningResponse(e);
		}
	}

	private CheckAanleverplanning createParameters(final String userName, final String fileName, String pvm, String cert) {
		CheckAanleverplanning parameters = new CheckAanleverplanning();
		parameters.setPCRTNR(cert);
		// Only the user name is trimmed. A null userName throws here, and checkAanleverPlanning
		// turns that into a failure response.
		parameters.setPGEBNM(userName.trim());
		parameters.setPPVMVRS(pvm);
		parameters.setPBSTNM(fileName);
		return parameters;
	}

	public void setAanleverplanningPort(Pvm aanleverplanningPort) {
		this.aanleverplanningPort = aanleverplanningPort;
	}

}
