/*
 * Refines how blocks are grouped by type before shuffling. A type in the exempted collection never
 * matches any type, itself included, so each such block stands alone. Other types either all group
 * together or group only with equal types, depending on otherTypesAllEqual.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class ExemptFromShufflingControl extends TypeAwareShuffleControl {
    private Collection<String> exemptedTypes = new ArrayList<String>();
    protected boolean otherTypesAllEqual = true;

    @Override
    public boolean sameType(String blockType, String type) {
        if (exemptedTypes.contains(blockType)) {
            return false;
        }
        if (exemptedTypes.contains(type)) {
            return false;
        }

        return sameTypeIfNotExempted(blockType, type);
    }

    protected boolean sameTypeIfNotExempted(String blockType, String type) {
        return otherTypesAllEqual || StringUtils.equals(blockType, type);
    }

    public void setExemptedTypes(Collection<String> exemptedTypes) {
        this.exemptedTypes = exemptedTypes;
    }

    public void setOtherTypesAllEqual(boolean otherTypesAllEqual) {
        this.otherTypesAllEqual = otherTypesAllEqual;
    }
}
