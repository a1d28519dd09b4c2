package nl.dorvolio.zorgttp.pvm.xml.conversion;

/**
 * Implements the old scheme of trimming, keeping only left (or right)
 * characters in the matched record or value and optionally blanking it out
 *
 *
 */
public class ClassicMask implements FieldMaskingFixedPositionXMLEventReader.Mask {

  // change value to blank
  boolean blank = true;

  // trim value
  boolean trim = false;

  // to keep (if blank) characters ; -1 means all
  int charactersToKeep = -1;

  // Keep left ( start of string, else end of string)
  BlankDirection blankDirection = BlankDirection.KEEP_LEFTMOST;

  /**
   * Default
   */
  public ClassicMask() {
  }

  /**
   * Defined
   *
   * @param def the definition from the map = here possible mask
   */
  public ClassicMask(FixedLengthField def) {
    this.trim = def.isTrim();
    this.blank = def.isBlank();
    this.charactersToKeep = def.getCharactersToKeep();
    this.blankDirection = def.getKeepDirection();
  }

  /**
   * Defined
   *
   * @param def the definition from the map
   * @param payloadTrim whether to trim (from payload) by default e.g. header or
   * footer
   */
  public ClassicMask(FixedLengthField def, boolean payloadTrim) {
    this(def);
    // Passing true keeps the trim setting from the definition. It does not switch trimming on.
    if (!payloadTrim) setTrim(false);
  }

  /**
   * Implements the old scheme of trimming, keeping only left (or right)
   * characters in the matched record or value and optionally blanking it out
   *
   * @param value the value of the matched
   */
  @Override
  public String apply(String value) {
    if (value == null) return null;
    String result = value;
    // Trimming happens before blanking, so the kept count applies to the trimmed text. With keep
    // 3, "  abcdef " gives "abc" when keeping the leftmost characters, or "def" when keeping the
    // rightmost.
    if (this.trim) {
      result = result.trim();
    }
    if (this.blank) {
      result = blank(result);
    }
    return result;
  }

  protected String blank(String value) {
    String result = value;
    // a negative count keeps all characters
    if (charactersToKeep < 0) return result;
    if (blankDirection == BlankDirection.KEEP_LEFTMOST) {
      // if lacks, keep everything
      result = result.substring(0, Math.min(charactersToKeep, result.length()));
    } else {
      // if lacks, fill everything
      int start = result.length() - charactersToKeep;
      if (start < 0) start = 0;
      int end = start + charactersToKeep;
      if (end >= result.length()) end = result.length();
      result = result.substring(start, end);
    }
    return result;
  }

  /**
   * @param blank whether to blank the value
   */
  public void setBlank(boolean blank) {
    this.blank = blank;
  }

  /**
   * @param blankDirection direction of trimming (left or right)
   */
  public void setBlankDirection(BlankDirection blankDirection) {
    this.blankDirection = blankDirection;
  }

  /**
   * @param charactersToKeep to keep if blanking
   */
  public void setCharactersToKeep(int charactersToKeep) {
    this.charactersToKeep = charactersToKeep;
  }

  /**
   * @param trim whether to trim (from payload) by default
   */
  public void setTrim(boolean trim) {
    this.trim = trim;
  }

}
