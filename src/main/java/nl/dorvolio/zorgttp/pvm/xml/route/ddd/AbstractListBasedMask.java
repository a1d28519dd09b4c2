/*
 * Masks a value according to whether it appears in a configured list of strings. apply normalizes
 * the value, looks it up, and then either returns the value or the mask string. In whitelist mode
 * a found value passes, and in blacklist mode a found value is replaced. The list becomes a
 * HashSet on the first lookup and is then released. setList resets the set so it is rebuilt from
 * the new list. Subclasses override normalize to shape the lookup key and mask to shape what a
 * passing value returns.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.apache.log4j.Logger;

abstract class AbstractListBasedMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

    private static final Logger LOGGER = Logger.getLogger(AbstractListBasedMask.class);

    private String masked = "####";
    private List<String> list = new LinkedList<>();
    private Set<String> values;
    private boolean whitelist = true;

    @Override
    public String apply(String value) {
        // Only the lookup uses the normalized form; mask still receives the original value.
        final boolean found = find(normalize(value));
        // For example, with whitelist false and the value found, pass is false and "####" is
        // returned.
        return mask(value, whitelist ? found : !found, masked);
    }

    /** Override this method if you want to add processing. */
    protected String normalize(final String value) {
        return value;
    }

    protected String mask(String value, boolean pass, String mask) {
        return pass ? value : mask;
    }

    protected boolean find(final String v) {
        return getValueSet().contains(v);
    }

    /** Lazily builds the value set from the list on first lookup and releases the list. */
    private Set<String> getValueSet() {
        if ( values == null ) {
            List<String> l = list;
            HashSet<String> s = new HashSet<>(l.size());
            // Duplicates collapse here, so getSize can drop once the set is built.
            s.addAll(l);
            values = s;
            list = null;
            LOGGER.info(toString());
        }
        return values;
    }

    @Override
    public String toString() {
        // The word "unique" appears only after the first lookup has built the set.
        return super.toString() + ": " + ( values == null ? getSize() + " " : getSize() + " unique " ) + "values in list, masking with '" + masked + "'.";
    }

    public int getSize() {
        if ( values != null ) return values.size();
        final List<?> l = list;
        if ( l != null ) return l.size();
        return 0;
    }

    public void setList(final List<String> list) {
        this.list = list;
        // Clearing the set makes the next lookup rebuild it from this list.
        this.values = null;
    }

    public void setMasked(final String masked) {
        this.masked = masked;
    }

    public void setWhitelist(final boolean whitelist) {
        this.whitelist = whitelist;
    }

}
