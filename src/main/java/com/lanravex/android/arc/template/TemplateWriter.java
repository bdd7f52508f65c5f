/*
 * Builds delimited text in one growing buffer, where each item is followed by the delimiter and a
 * terminator is added only on request. Values added through appendValue have any delimiter or
 * terminator text swapped for a replacement string, but only once setReplacement has been given a
 * non-null value. appendItem and appendRaw skip that step. getText and getResult both return the
 * current buffer content.
 */
package com.lanravex.android.arc.template;

public class TemplateWriter implements Output {
  private StringBuffer buffer = new StringBuffer();
  private String delimiter, terminator, replacement;
  
  public TemplateWriter(String delimiter, String terminator) {
    this.delimiter = delimiter;
    this.terminator = terminator;
  }
  
  //--------------------------------------------------------------------------
  // private methods
  //--------------------------------------------------------------------------
  private String escape(String value) {
    // With no replacement set, strings pass through unchanged. Example: delimiter ",", terminator
    // ";" and replacement "_" turn "a,b;c" into "a_b_c".
    if(replacement != null) {
      if(value.indexOf(delimiter) != -1)
        value = value.replace(delimiter, replacement);
      if(value.indexOf(terminator) != -1)
        value = value.replace(terminator, replacement);
    }
    
    return value;
  }
  
  
  //--------------------------------------------------------------------------
  // public methods
  //--------------------------------------------------------------------------
  
  public void appendTerminator() {
    buffer.append(terminator);
  }
  
  /**
   * Every item, the last one included, is followed by the delimiter, so items 1 and 2 with ","
   * give "1,2,".
   */
  public void appendItem(Object value) {
    buffer.append(value);
    buffer.append(delimiter);
  }
  
  public void setReplacement(String replacement) {
    this.replacement = replacement;
  }
  
  public String getText() {
    return buffer.toString();
  }

  /**
   * Only String values are escaped; other objects are appended in their string form unchanged,
   * even if that text holds a delimiter.
   */
  public void appendValue(Object v) {
    if(v instanceof String) {
      v = escape((String)v);
    }
    appendItem(v);
  }

  @Override
  public Object getResult() {
    return getText();
  }

  /**
   * Adds the value with neither escaping nor a trailing delimiter.
   */
  public void appendRaw(Object v) {
    buffer.append(v);
  }
  
  
}
