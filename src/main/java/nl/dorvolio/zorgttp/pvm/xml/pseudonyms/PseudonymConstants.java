/*
 * Shared blank values: ten spaces, and 28 spaces for an empty pseudonym.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

public class PseudonymConstants {
	public static final String TEN_SPACE_SALT = "          ";
	public static final String EMPTY_PSEUDONYM = "                            ";
}
