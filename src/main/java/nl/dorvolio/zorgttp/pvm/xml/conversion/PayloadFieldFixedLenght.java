/*
 * Renders a record-context value as exactly length characters. Shorter or missing values are
 * right-padded with the filler (a space by default), and longer ones are cut at the end.
 * canProcess accepts a record only when the context holds a value for the tag.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class PayloadFieldFixedLenght implements PayloadField {

    private String tag;
    /**
     * Defaults to 0, which makes every formatted value empty until setLength is called.
     */
    private int length;
    private char filler = ' ';

    @Override
    public boolean canProcess(PseudonimizationRecordContext pc) {
        return pc.getValue(tag) != null;
    }

    @Override
    public String formattedValue(PseudonimizationRecordContext pc) {
        String input = pc.getValue(tag);
        // Padding runs before truncation. Example with length 5: "ab" gives "ab   ", "abcdefg"
        // gives "abcde", and null gives five fillers.
        String intermediate = handleTooShortInput(input);
        return handleTooLongInput(intermediate);
    }

    private String handleTooLongInput(String intermediate) {
        if (intermediate.length() > length) {
            return intermediate.substring(0, length);
        } else {
            return intermediate;
        }
    }

    private String handleTooShortInput(String input) {
        if (input == null || input.length() < length) {
            StringBuilder builder = (input != null) ? new StringBuilder(input) : new StringBuilder();
            while (builder.length() < length) {
                builder.append(filler);
            }
            return builder.toString();
        }else {
            return input;
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setFiller(char filler) {
        this.filler = filler;
    }

}
