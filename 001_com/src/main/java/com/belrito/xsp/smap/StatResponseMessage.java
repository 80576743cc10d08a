/*
 * Holds statistic results keyed by name and encodes each one as an XML fragment passed to the
 * inherited put under "statistic". A second result with the same name replaces the first, even
 * when the two have different indexes. Hashtable enumeration order, not insertion order, decides
 * the order of getStatistics and encode. encode empties the table once every entry is written.
 */
package com.belrito.xsp.smap;

import java.util.Enumeration;
import java.util.Hashtable;

public class StatResponseMessage extends SmapMessage {

  private static final String StatResponseMessageName = "StatResponse";

  private static final String StatisticTag = "statistic";

  private static final String StatisticNameTag = "name";

  private static final String StatisticValueTag = "value";

  private static final String StatisticIndexTag = "index";

  private Hashtable theStats;

  public StatResponseMessage() {
    setMessageName(StatResponseMessageName);
    theStats = null;
  }

  /**
   * Hashtable rejects a null key, so a null name throws NullPointerException.
   */
  public void addStatistic(String name, String value) {
    if (theStats == null)
      theStats = new Hashtable();

    theStats.put(name, new StatResponseVariable(name, value));

  }

  public void addStatistic(String name, String value, int index) {
    if (theStats == null)
      theStats = new Hashtable();

    theStats.put(name, new StatResponseVariable(name, value, index));

  }

  /**
   * Returns an empty array when nothing was ever added.
   */
  public StatResponseVariable[] getStatistics() {
    if (theStats == null)
      return new StatResponseVariable[0];

    StatResponseVariable[] vars = new StatResponseVariable[theStats.size()];

    int ix = 0;
    // The loop body is empty; the update clause both fills and advances the array.
    for (Enumeration e = theStats.elements(); e.hasMoreElements(); vars[ix++] =
        (StatResponseVariable) e.nextElement())
      ;

    return vars;
  }

  public StatResponseVariable getStatistic(String name) {
    return (StatResponseVariable) theStats.get(name);
  }

  /**
   * For name calls, index 2 and value a<b, the fragment holds name, index and value elements, the
   * value being a&lt;b. A null value becomes a self-closing value element with xsi:nil="true",
   * which SmapSaxParser reads back as nil.
   */
  public String encode() throws SmapEncodingException {

    if (theStats != null) {
      StatResponseVariable srv;
      StringBuffer statString;
      Enumeration e = theStats.elements();

      while (e.hasMoreElements()) {
        srv = (StatResponseVariable) e.nextElement();

        statString = new StringBuffer(1024);

        statString.append("\r\n\t\t\t<");
        statString.append(StatisticNameTag);
        statString.append('>');
        statString.append(srv.getName());
        statString.append("</");
        statString.append(StatisticNameTag);

        if (srv.isIndexed()) {
          statString.append(">\r\n\t\t\t<");
          statString.append(StatisticIndexTag);
          statString.append('>');
          statString.append(srv.getIndex());
          statString.append("</");
          statString.append(StatisticIndexTag);
        }

        statString.append(">\r\n\t\t\t<");
        statString.append(StatisticValueTag);

        String value = srv.getValue();

        if (value == null) {
          statString.append(" xsi:nil=\"true\"");
          statString.append("/>\r\n\t\t");
        } else {
          statString.append('>');

          statString.append(escapeXml(value));

          statString.append("</");
          statString.append(StatisticValueTag);
          statString.append(">\r\n\t\t");
        }
        put(StatisticTag, statString.toString());
      }
      theStats.clear();
    }
    return super.encode();
  }

  private final static String escapeXml(String input) {
    if (input == null)
      return null;

    // When no &, < or > appears, the input is returned as is.
    if ((input.indexOf("&") == -1) && (input.indexOf("<") == -1) && (input.indexOf(">") == -1))
      return input;

    // & must be replaced first, or the & in &lt; and &gt; would be escaped again. For example,
    // "a<b&c" becomes "a&lt;b&amp;c".
    String outputString = input.replaceAll("&", "&amp;");
    outputString = outputString.replaceAll("<", "&lt;");
    outputString = outputString.replaceAll(">", "&gt;");

    return outputString;
  }

}
