/*
 * Holds the destination list, which starts empty rather than null. The getter returns that same
 * list object, so a caller's changes reach every user.
 */
package nl.dorvolio.zorgttp.pvm.service.pvg;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.Destination;

/**
 * The destinations (PVG routes) a route delivers to.
 */
public class RouteCertificates {
	private List<Destination> destinations = new ArrayList<Destination>();

	public List<Destination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<Destination> destinations) {
		this.destinations = destinations;
	}
}
