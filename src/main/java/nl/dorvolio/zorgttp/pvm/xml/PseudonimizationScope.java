/*
 * Marker type for validity scopes; DEFAULT_SCOPE is an empty anonymous instance.
 */
package nl.dorvolio.zorgttp.pvm.xml;

public interface PseudonimizationScope {
	
	public static final PseudonimizationScope DEFAULT_SCOPE = new PseudonimizationScope() {};

}
