package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

/**
 * Class that represents one field of a fixed-length line by its length.
 */
public class FixedLengthField implements BeanNameAware {

    private final static Logger logger = Logger.getLogger(FixedLengthField.class);
    /**
     * Static, so the deprecation warning is logged once for all instances, not once per field.
     */
    private static boolean loggedWarning;
    static {loggedWarning = false;}

    /**
     * The name of the field.
     */
    private String tag;

    /**
     * The length of the field.
     * -1 indicates the rest of the line
     */
    private int length;

    /**
     * If true, the field will not be in the output XML.
     */
    private boolean ignore;

    /**
     * If true, the value is treated as CDATA.
     */
    private boolean cdata;

    /**
     * If true, the value should be trimmed.
     */
    private boolean trim;
    
    /** Is the field a pseudonym. */
    private boolean pseudonym;

    /** Blank flag, used together with the pseudonym flag to select the mask of the field. */
    protected boolean blank = false;

    /**
     * The number of characters of the value to keep.
     */
    private int charactersToKeep = 0;
    
    /**
     * Where to get the value for this field from.
     */
    private BlankDirection keepDirection = BlankDirection.KEEP_LEFTMOST;

    /**
     * The name of this field.
     */
    private String beanName;

    /**
     * Regular expression. If the value of this field does not conform to the regular expression, the line will be ignored.
     */
    private String processOnlyRegExp;

    /**
     * Additional attributes for the segment element.
     */
    private Map<String, String> attributes;

    /**
     * Used when the field is configured through setters, for instance as a Spring bean.
     */
    public FixedLengthField() {

    }

    /**
     * Short-hand method for constructing field-definitions.
     *
     * @param tag          A tag for the field (will be used in the resulting XML).
     * @param length       Length of the field (-1 for the rest of the line).
     */
    public FixedLengthField(String tag,
                            int length) {
        // The field is not ignored.
        this(tag, length, false);
    }

    /**
     * Short-hand method for constructing field-definitions.
     *
     * @param tag          A tag for the field (will be used in the resulting XML).
     * @param length       Length of the field (-1 for the rest of the line).
     * @param ignore       if true, the field should be ignored.
     */
    public FixedLengthField(String tag,
                            int length,
                            boolean ignore) {
        // cdata and trim default to false.
        this(tag, length, ignore, false, false);
    }

    /**
     *  Constructor for creating tags in the body to give meaning to the content of the text file.
     *
     * @param tag           A tag for the field (will be used in the resulting XML).
     * @param length        Length of the field (-1 for the rest of the line).
     * @param ignore        if true, the field is left out of the output.
     * @param cdata         if true, the value is treated as CDATA.
     * @param trim          if true, the value should be trimmed.
     */
    public FixedLengthField(String tag,
                            int length,
                            boolean ignore,
                            boolean cdata,
                            boolean trim) {
        this.tag = tag;
        // A length of -1 takes the rest of the line. Readers advance the position by the length,
        // so such a field only lines up as the last one.
        this.length = length;
        this.ignore = ignore;
        this.cdata = cdata;
        this.trim = trim;
    }

    /** Getters and setters for all properties of this class. */

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isCdata() {
        return cdata;
    }

    public void setCdata(boolean cdata) {
        this.cdata = cdata;
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public boolean isPseudonym() {
        return pseudonym;
    }

    public void setPseudonym(boolean pseudonym) {
        this.pseudonym = pseudonym;
    }

    public String getProcessOnlyRegExp() {
        return processOnlyRegExp;
    }

    public void setProcessOnlyRegExp(String processOnlyRegExp) {
        this.processOnlyRegExp = processOnlyRegExp;
    }

    /**
     * Alias for charactersToKeep; keepDirection stays at its default KEEP_LEFTMOST unless set
     * separately.
     */
    public void setRequiredNumberofChars(int requiredNumberofChars){
        if (!loggedWarning) {
            logger.warn("This configuration uses the depricated property: requiredNumberofChars. Use charactersToKeep in combination with keepDirection instead.");
            loggedWarning = true;
        }
        this.setCharactersToKeep(requiredNumberofChars);
    }

    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        // Blank selects a ClassicMask in the reader only together with the pseudonym flag; a blank
        // field that is not a pseudonym passes through unchanged.
        this.blank = blank;
    }

    public int getCharactersToKeep() {
        return charactersToKeep;
    }

    /**
     * Set the number of characters to keep in this field.
     *
     * @param charactersToKeep The number of characters.
     */
    public void setCharactersToKeep(int charactersToKeep) {
        this.charactersToKeep = charactersToKeep;
    }

    @Override
    public void setBeanName(String beanName) {
        // Spring calls this with the bean name when the field is declared as a bean.
        this.beanName = beanName;
    }

    public String getBeanName() {
        return beanName;
    }

    public BlankDirection getKeepDirection() {
        return keepDirection;
    }

    /**
     * To set where to get the value for this field from.
     * @param keepDirection constant describing where to get the value for this field from. Can be KEEP_LEFTMOST or KEEP_RIGHTMOST
     */
    public void setKeepDirection(BlankDirection keepDirection) {
        this.keepDirection = keepDirection;
    }

    /**
     * Additional attributes for the segment element.
     *
     * @param attributes The attribute names and values.
     */
    public void setAttributes(Map<String, String> attributes) {
        // The map is stored as given, not copied; null means no extra attributes on the segment
        // element.
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
