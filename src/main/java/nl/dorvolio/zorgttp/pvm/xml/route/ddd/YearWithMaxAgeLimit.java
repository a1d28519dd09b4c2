package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;

import org.apache.commons.lang3.StringUtils;

/**
 * This class limits a year value to at most maximumAgeInYears (default 97) before the reference date;
 * older years are replaced by that minimum year.
 * Example: minimum year = 1916 if maximumAgeInYears == 97 and referenceDate is in 2013
 *
 */
public class YearWithMaxAgeLimit implements FieldMaskingFixedPositionXMLEventReader.Mask {

    private int maximumAgeInYears = 97;
    private BlankDirection keepDirection = BlankDirection.KEEP_LEFTMOST;
    private int charactersToKeep = 4;
    /* to be obtained by subtracting maximumAgeInYears from the referenceDate */
    private String minYear;
    private Date referenceDate;

    @Override
    public String apply(final String value) {
        String result = null;
        if ( keepDirection == BlankDirection.KEEP_LEFTMOST ) {
            // Takes charactersToKeep characters, four by default, so the year is compared as a
            // four-character string.
            result = StringUtils.left(value, charactersToKeep);
        } else {
            result = StringUtils.right(value, charactersToKeep);
        }
        // The comparison is on strings, which matches numeric order only for four-digit years;
        // e.g. with minimum "1916", "1900" becomes "1916" and "1950" is kept.
        return getMinimumYear().compareTo(result) < 0 ? result : getMinimumYear();
    }

    public void setKeepDirection(BlankDirection keepDirection) {
        this.keepDirection = keepDirection;
    }

    protected String getMinimumYear() {
        // Cached after the first call; both setters clear it so that it is recomputed.
        if ( minYear == null ) {
            Calendar c = GregorianCalendar.getInstance();
            // Without a reference date, the current date at the first call is used.
            if ( referenceDate != null ) {
                c.setTime(referenceDate);
            }
            c.add(Calendar.YEAR, -maximumAgeInYears);
            minYear = new SimpleDateFormat("yyyy").format(c.getTime());
        }
        return minYear;
    }

    public void setMaximumAgeInYears(final int years) {
        this.maximumAgeInYears = years;
        minYear = null;
    }

    public void setReferenceDate(final Date referenceDate) {
        this.referenceDate = referenceDate;
        minYear = null;
    }
}
