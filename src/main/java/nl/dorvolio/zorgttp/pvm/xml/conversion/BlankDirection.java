/*
 * An enum with two constants, KEEP_LEFTMOST and KEEP_RIGHTMOST, and no behaviour of its own.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public enum BlankDirection {

	KEEP_LEFTMOST, KEEP_RIGHTMOST

}
