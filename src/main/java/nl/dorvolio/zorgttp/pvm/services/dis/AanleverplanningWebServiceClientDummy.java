/*
 * Overrides the client so that every check returns a failure response holding an
 * UnsupportedOperationException, and ignores any port it is given, so no request is ever sent.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import com.mimedex.dis.pvm.Pvm;

import org.apache.log4j.Logger;

/**
 * A dummy client that never consults the service.
 */
public class AanleverplanningWebServiceClientDummy extends AanleverplanningWebServiceClient {

	private static final Logger LOGGER = Logger.getLogger(AanleverplanningWebServiceClientDummy.class);

	@Override
	public AanleverplanningResponse checkAanleverPlanning(String userName, String fileName, String pvm, String cert) {
		return new AanleverplanningResponse(new UnsupportedOperationException());
	}

	/**
	 * The port is deliberately not stored.
	 */
	@Override
	public void setAanleverplanningPort(Pvm aanleverplanningPort) {
	}
}
