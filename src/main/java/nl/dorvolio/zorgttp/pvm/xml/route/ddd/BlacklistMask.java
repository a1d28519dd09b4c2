/*
 * List-based mask fixed in blacklist mode: values found in the list are masked and all others pass
 * unchanged.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

public class BlacklistMask extends AbstractListBasedMask {

    public BlacklistMask() {
        // Calls the parent setter directly because the override below rejects every later change.
        super.setWhitelist(false);
    }

    @Override
    public void setWhitelist(final boolean whitelist) {
        throw new IllegalArgumentException("Niet aankomen!");
    }

}
