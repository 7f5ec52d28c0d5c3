package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.StringUtils;

/**
 * Builds a one-shot XML string: <request><type>name</type>elements</request>. The builder exists
 * only between beginRequest and endRequest, so add methods called outside that window hit a null
 * builder.
 */
public class XmlRequest extends GPMessage {

  protected static final String EVENT_TAG = "GPEvent";
  private String xml;                   // the output xml
  protected StringBuilder builder;         // internal builder for the xml content


  public XmlRequest(String name) {
    super(PAN_MSG_CATEGORY_COMMAND, name, 100);
  }

  /************ Static Utils  **********************************************************************/

   /*
    * Converts special characters to xml friendly symbols
    */
   public static String getXMLStringFriendly(String s) {
      // Null and empty strings are returned as given. '&' is replaced first so the entities added
      // later are not escaped twice: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
      if (StringUtils.isNullOrEmpty(s)) return s;
      return s.replace("&", "&amp;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")
              .replace("'", "&apos;")
              .replace("\"", "&quot;");
   }

  /**
   * Leaves apostrophes alone. It drops one leading and one trailing double quote, then escapes the
   * rest: "\"a\"b\"" becomes "a&quot;b".
   */
  public static String getXMLStringFriendly2(String s) {
      if (s == null) {
         return s;
      }
      String fString = String.format("%s", s);
      fString = fString.replace("&", "&amp;");
      fString = fString.replace("<", "&lt;");
      fString = fString.replace(">", "&gt;");
      if (fString.startsWith("\"")) fString = fString.substring(1);
      if (fString != null && fString.length() > 0 && fString.charAt(fString.length() - 1) == '\"') {
         fString = fString.substring(0, fString.length() - 1);
      }
      fString = (fString != null) ? fString.replace("\"", "&quot;") : fString;
      return fString;
   }
  /************ Construction ***********************************************************************/

  /*
   * This method is used if you want to manually construct the request instead of using the utility funcs below.
   */
  protected void beginRequest(int estimatedSize) {

    // Replaces any previous builder. estimatedSize is only the initial capacity, and the builder
    // grows past it.
    builder = new StringBuilder(estimatedSize);
    builder.append("<request><type>").append(getType()).append("</type>");
  }

  protected void openTag(String tag) {
    openTagWithName(tag, null);
  }

  protected void openTagWithName(String tag, String name) {

    builder.append('<').append(tag);

    // The name is written into the attribute unescaped.
    if (name != null && !name.isEmpty()) {
      builder.append(" name=\"").append(name).append("\">");
    } else {
      builder.append('>');
    }
  }

  /**
   * Afterwards the builder is null, so a further add needs a new beginRequest. getXml returns null
   * until this has run.
   */
  protected void endRequest() {

    builder.append("</request>");
    xml = builder.toString();
    builder.delete(0, builder.length());
    builder = null;
  }

  protected void closeTag(String tag) {
    builder.append("</").append(tag).append('>');
  }

  /************ Helpful Utilities    ***************************************************************/

  public void buildEmptyRequest() {

    beginRequest(64);
    endRequest();
  }

  protected void addIntElement(String tag, int value) {
    addElement(tag, Integer.toString(value));
  }

  protected void addElement(String tag, String value) {
    // Tag and value go in verbatim, so callers escape values that may hold markup. A null value
    // writes <tag></tag>.
    builder.append('<').append(tag).append('>').append((value == null) ? "" : value).append("</").append(tag).append('>');
  }

  protected void addBooleanElement(String tag, boolean value) {
    addElement(tag, (value ? "yes" : "no"));
  }

  protected void addEntry(String value) {
    // Writes a self-closing element such as <entry name="x"/>. value is not escaped.
    builder.append("<entry name=\"").append(value).append("\"/>");
  }

  /************  Accessors/Generic Methods  *********************************************************/

  public String getXml() {
    return xml;
  }

  /************  Overrides  *********************************************************************/

  @Override
  public String toString() {
    return getType();
  }
}
