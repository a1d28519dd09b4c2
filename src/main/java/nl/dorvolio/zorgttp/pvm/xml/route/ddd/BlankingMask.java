/*
 * Keeps charactersToKeep characters from one end of a value and pads the other end with the blanks
 * string back to the original length.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.apache.commons.lang3.StringUtils;

/**********************************************************************
 * An implementation for masking a {@link String} when only some leading or trailing characters should be stored
 *
 * Y => 2012 => 2XXX
 * Y => 2012 => XXX2
 *
 **********************************************************************/
public class BlankingMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

    /**
     * rightPad and leftPad repeat a multi-character pad string as often as needed and cut it to
     * the target length.
     */
    private String blanks = "#";
    private BlankDirection keepDirection = BlankDirection.KEEP_LEFTMOST;
    /**
     * With the default of 0, the whole value becomes blanks.
     */
    private int charactersToKeep = 0;

    @Override
    public String apply(final String value) {
        if ( BlankDirection.KEEP_LEFTMOST == keepDirection ) {
            // Math.min handles values shorter than charactersToKeep. For example, keeping 2 of
            // "2012" takes "20" and pads it to "20##".
            final String left = value.substring(0, Math.min(charactersToKeep, value.length()));
            return StringUtils.rightPad(left, value.length(), blanks);
        } else {
            // Every direction other than KEEP_LEFTMOST comes here. For example, keeping 1 of
            // "2012" starts at max(3, 0) = 3, takes "2" and yields "###2".
            final String right = value.substring(Math.max(value.length() - charactersToKeep, 0), value.length());
            return StringUtils.leftPad(right, value.length(), blanks);
        }
    }

    public void setBlanks(final String blanks) {
        this.blanks = blanks;
    }

    public void setCharactersToKeep(int charactersToKeep) {
        this.charactersToKeep = charactersToKeep;
    }

    public void setKeepDirection(BlankDirection keepDirection) {
        this.keepDirection = keepDirection;
    }

}
