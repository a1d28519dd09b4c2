/*
 * Holds the target size and pad string, set through setters, for subclasses that pad values.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.justifiers;

/**
 * abstract base of pad justifiers
 */
public abstract class AbstractPadJustifier extends AbstractJustifier {

	protected int size;
	protected String padStr;

	public void setSize(int size) {
		this.size = size;
	}

	public void setPadStr(String padStr) {
		this.padStr = padStr;
	}

}
