package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.List;

/**
 * The layout of one kind of fixed-length line: its fields in the order they stand in the line.
 * When a file holds more than one kind of line, the key (the characters of the line at the reader's key
 * position) selects the layout; a single layout gets the key "it".
 */
public class LineFormatSpecifier {

    private String key;
    /**
     * Key and fields are not checked and stay null until they are set.
     */
    private List<FixedLengthField> fields;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<FixedLengthField> getFields() {
        return fields;
    }

    public void setFields(List<FixedLengthField> fields) {
        this.fields = fields;
    }
}
