package nl.dorvolio.zorgttp.pvm;

/**
 * A destination (route) of the PVG service that receives the delivery.
 */
public class Destination {
	/**
	 * The name serves as both the value and its display text, since toString returns it.
	 */
	private final String name;

	public Destination(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
