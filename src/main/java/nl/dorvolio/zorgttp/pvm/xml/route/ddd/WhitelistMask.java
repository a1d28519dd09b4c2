/*
 * List-based mask fixed in whitelist mode: only values found in the list pass, and all others are
 * masked.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

public class WhitelistMask extends AbstractListBasedMask {

    public WhitelistMask() {
        // Calls the parent setter directly because the override below rejects every later change.
        super.setWhitelist(true);
    }

    @Override
    public void setWhitelist(final boolean whitelist) {
        throw new IllegalArgumentException("Niet aankomen!");
    }

}
