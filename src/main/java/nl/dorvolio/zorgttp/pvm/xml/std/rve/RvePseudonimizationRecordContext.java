/*
 * Decides whether a record's labeled values already hold second-order pseudonyms. Every value
 * whose label the line format marks as a pseudonym must be a 32-character string that matches a
 * fixed pattern. isSecondPseudonimised walks the inherited labeledValues map and asks
 * isPseudonymField whether each entry needs checking. It stops at the first value that fails.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.rve;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

public class RvePseudonimizationRecordContext extends DefaultPseudonimizationRecordContext {

    public boolean isSecondPseudonimised(LineFormatSpecifier lineFormat) {
        boolean isPseuRecord = true;

        Iterator<Map.Entry<String, String>> keyValuePairs = this.labeledValues.entrySet().iterator();
        Map.Entry<String, String> entry = null;
        // The index only bounds the loop while the iterator supplies the entries, so each entry is
        // visited once; the loop ends as soon as one checked value fails.
        for (int i = 0; i < this.labeledValues.size() && isPseuRecord == true; i++) {
            entry = keyValuePairs.next();
            if (this.isPseudonymField(entry.getKey(), lineFormat)) {
                String value = entry.getValue();
                isPseuRecord = isSecondOrderPseudonym(value);
            }
        }

        // An empty map skips the loop and would leave true, so the size test makes it return
        // false.
        return isPseuRecord && this.labeledValues.size() > 0;
    }

    private boolean isPseudonymField(String label, LineFormatSpecifier lineFormat) {
        boolean result = true;
        // With no line format or no field list, every label counts as a pseudonym field and all
        // values get checked. A label missing from the field list is not checked.
        if (lineFormat != null && lineFormat.getFields() != null) {
            result = false;
            for (FixedLengthField f : lineFormat.getFields()) {
                if (f.getTag().equals(label)) {

                    // pseudonym
                    if (f.isPseudonym()) {
                        result = true;
                    }

                }
            }
        }

        return result;
    }

    private boolean isSecondOrderPseudonym(String value) {
        boolean result = false;

        if (value != null && value.length() == 32) {
            // Two capital letters, the digit 2, a capital letter, then 28 characters that are
            // either all spaces or all non-spaces; "AB2C" followed by 28 spaces passes, a tail
            // mixing both fails.
            result = Pattern.matches("[A-Z][A-Z]2[A-Z]([ ]{28}|[^ ]{28})", value);
        }

        return result;
    }

}
