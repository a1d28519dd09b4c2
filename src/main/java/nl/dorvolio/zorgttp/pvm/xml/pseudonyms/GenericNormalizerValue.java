/*
 * Declares one normalization step for a string value, with optional uppercasing.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

public interface GenericNormalizerValue {
    
	String normalize( String value, boolean uppercase );
    
}
