/*
 * Represents a statistics request: the host and port for the reply, plus a list of
 * StatRequestVariable entries. encode checks host and port, then passes each entry's fields to the
 * inherited put under their element names. It clears the list and leaves the rest to super.encode.
 * Decoding uses the SAXDecoder returned by getDecoder, which gathers child element texts and, at
 * each params end tag, appends new entries to the same list. The add methods, encode, the decoder
 * and getStatistics all share that list.
 */
package com.belrito.xsp.smap;

import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StatRequestMessage extends SmapMessage {

  /**
   * SmapSaxParser compares messageName against this value to choose this class.
   */
  public static final String StatRequestMessageName = "StatRequest"; // The message name of a
  // Stat Request message

  private final String ReplyToHostStr = "replyToHost"; // The IP of
  // the host to
  // where the
  // response is
  // sent

  private final String ReplyToPortStr = "replyToPort"; // The port to
  // where to
  // send the
  // response

  private final String StatisticNameStr = "statisticName"; // The
  // name of
  // the
  // statistic
  // requested

  private final String IntIndexValueStr = "intIndexValue"; // The
  // index of
  // the
  // statistic
  // requested

  private final String RequestTypeStr = "requestType"; // one of StatRequestVariable.queryTypeNames

  // fields used for index column requests
  private final String indexColumnNameStr = "indexColumnName";

  private final String indexColumnValueStr = "indexColumnValue";

  // fields used for register update requests
  private final String updateValueStr = "updateValue";

  /**
   * 0 means unset, and encode refuses to run while it is 0.
   */
  private int port; // The port number to where the response will be sent

  private String host; // The hostname/IP where the response will be sent

  private Vector statistics; // of StatRequestVariable

  public StatRequestMessage() {
    port = 0;
    host = null;
    statistics = new Vector();
    setMessageName(StatRequestMessageName);
  }

  /**
   * Applies the same defaults as the no-argument constructor, then sets the reply address.
   */
  public StatRequestMessage(String hostname, int portNum) {
    port = 0;
    host = null;
    statistics = new Vector();
    setMessageName(StatRequestMessageName);
    setHost(hostname);
    setPort(portNum);
  }

  /**
   * Both checks run before any put, so a failed encode leaves the list untouched.
   */
  public String encode() throws SmapEncodingException {

    if (host == null)
      throw new SmapEncodingException("Missing mandatory parameter : " + ReplyToHostStr);
    if (port == 0)
      throw new SmapEncodingException("Missing mandatory parameter : " + ReplyToPortStr);

    put(ReplyToHostStr, host);
    put(ReplyToPortStr, Integer.toString(port));

    if (statistics != null) {
      StatRequestVariable srv;
      Enumeration e = statistics.elements();
      while (e.hasMoreElements()) {
        srv = (StatRequestVariable) e.nextElement();
        // Each entry's requestType precedes its own fields. The type must be 0 to 5, since it
        // indexes queryTypeNames.
        put(RequestTypeStr, StatRequestVariable.queryTypeNames[srv.requestType]);
        switch (srv.requestType) {
          case StatRequestVariable.REGISTER_QUERY:
            put(StatisticNameStr, srv.getName());
            break;
          case StatRequestVariable.TABLE_QUERY:
            put(StatisticNameStr, srv.getName());
            // For example, a table query for "calls" at index 3 emits tableQuery, then calls, then
            // 3.
            put(IntIndexValueStr, Integer.toString(srv.getIndex()));
            break;
          case StatRequestVariable.FIRST_INDEX_QUERY:
            put(StatisticNameStr, srv.getName());
            break;
          case StatRequestVariable.NEXT_INDEX_QUERY:
            put(StatisticNameStr, srv.getName());
            put(IntIndexValueStr, Integer.toString(srv.getIndex()));
            break;
          case StatRequestVariable.INDEX_LOOKUP_QUERY:
            // Index lookups send the column name and value and no statistic name.
            put(indexColumnNameStr, srv.indexColName);
            put(indexColumnValueStr, srv.indexColValue);
            break;
          case StatRequestVariable.UPDATE_REGISTER:
            put(StatisticNameStr, srv.getName());
            put(IntIndexValueStr, Integer.toString(srv.getIndex()));
            put(updateValueStr, srv.getNewValue());
            break;
        }
      }
    }

    // After a successful encoding the list goes empty
    statistics.removeAllElements();
    // The list is already empty here, even if super.encode throws.
    return super.encode();
  }

  /**
   * Adds a register query, which carries only a name.
   */
  public void addStatistic(String stat) {
    if (statistics == null)
      statistics = new Vector();

    StatRequestVariable srv = new StatRequestVariable(stat);

    statistics.add(srv);
  }

  /**
   * Both strings describe an index lookup, a column name and a value to search for; they are not a
   * statistic name and a value.
   */
  public void addStatistic(String indexColumnName, String indexValue) {
    if (statistics == null)
      statistics = new Vector();

    StatRequestVariable srv = new StatRequestVariable(indexColumnName, indexValue);

    statistics.add(srv);
  }

  /**
   * Adds a table query for one row.
   */
  public void addStatistic(String stat, int index) {
    if (statistics == null)
      statistics = new Vector();

    StatRequestVariable srv = new StatRequestVariable(stat, index);

    statistics.add(srv);
  }

  /**
   * The type is stored as given and is not checked against the known codes.
   */
  public void addStatistic(String stat, int index, int type) {
    if (statistics == null)
      statistics = new Vector();

    StatRequestVariable srv = new StatRequestVariable(stat, index, type);

    statistics.add(srv);
  }

  /**
   * Adds an update of one indexed register to the given value.
   */
  public void addUpdateStatistic(String stat, int index, String value) {
    if (statistics == null)
      statistics = new Vector();

    StatRequestVariable srv =
        new StatRequestVariable(stat, index, StatRequestVariable.UPDATE_REGISTER);
    srv.setNewValue(value);

    statistics.add(srv);
  }

  public void setHost(String hostname) {
    host = hostname;
  }

  public void setPort(int portNum) {
    port = portNum;
  }

  public int getPort() {
    return port;
  }

  public String getHost() {
    return host;
  }

  /**
   * Returns a copy as an array, or null (not an empty array) when the list is empty, as it is
   * after every encode.
   */
  public StatRequestVariable[] getStatistics() {
    if (statistics.size() != 0) {
      StatRequestVariable[] result = new StatRequestVariable[(statistics.size())];
      statistics.copyInto(result);
      return result;
    }
    return null;
  }

  /**
   * Works on the enclosing message's statistics list, so decoded entries are added to whatever
   * that list already holds.
   */
  private class SAXDecoder extends DefaultHandler {

    // These help make the logic be a bit simpler; just look at
    // the element content on the end element
    private String elementContent = "";

    /**
     * Kept across params blocks; only statNames is cleared at each params end tag, so a later
     * block without requestType reuses the previous type and index values.
     */
    private String requestType = null;

    /**
     * Collects every statisticName in the current params block. Register queries use all of them;
     * the other types use only the first.
     */
    private Vector<String> statNames = new Vector<String>();

    private String tmpIntIndexValue = null;

    private String tmpUpdateValue = null;

    private String tmpIndexColName = null;

    private String tmpIndexColValue = null;

    public SAXDecoder() {}

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      // Resets the buffer so that endElement sees only text since the latest start tag.
      elementContent = "";
    }

    /**
     * Collects the text delivered since the latest start tag. endElement reads it as the content
     * of the element just closed.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {

      elementContent += new String(ch, start, length);
    }

    /**
     * Known child tags only record their text. The params end tag turns what was recorded into
     * entries, and any other tag is ignored.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {

      if (qName.equals(RequestTypeStr)) {
        requestType = elementContent;
        return;
      } else if (qName.equals(StatisticNameStr)) {
        statNames.add(elementContent);
        return;
      } else if (qName.equals(IntIndexValueStr)) {
        tmpIntIndexValue = elementContent;
        return;
      } else if (qName.equals(updateValueStr)) {
        tmpUpdateValue = elementContent;
        return;
      } else if (qName.equals(indexColumnNameStr)) {
        tmpIndexColName = elementContent;
        return;
      } else if (qName.equals(indexColumnValueStr)) {
        tmpIndexColValue = elementContent;
        return;
      } else if (qName.equals("params")) {
        createRequestVariable();
        statNames.clear();
      }
    }

    /**
     * With no requestType seen, nothing is added. For example, registerQuery with statistic names
     * a and b adds two register queries. The indexed types need at least one name and a decimal
     * intIndexValue; otherwise elementAt or Integer.parseInt throws.
     */
    private void createRequestVariable() {
      if (requestType == null) {
        return;
      }

      String tableName;
      int indexValue;

      if (requestType.compareTo(StatRequestVariable.queryTypeNames[StatRequestVariable.REGISTER_QUERY]) == 0) {
        for (int ix = 0; ix < statNames.size(); ix++)
          statistics.add(new StatRequestVariable(statNames.elementAt(ix)));
        return;
      }

      if (requestType.compareTo(StatRequestVariable.queryTypeNames[StatRequestVariable.TABLE_QUERY]) == 0) {
        tableName = statNames.elementAt(0);
        indexValue = Integer.parseInt(tmpIntIndexValue);

        statistics.add(new StatRequestVariable(tableName, indexValue));
      } else if (requestType.compareTo(StatRequestVariable.queryTypeNames[StatRequestVariable.INDEX_LOOKUP_QUERY]) != 0) {
        if (requestType.compareTo(StatRequestVariable.queryTypeNames[StatRequestVariable.FIRST_INDEX_QUERY]) == 0) {
          tableName = statNames.elementAt(0);
          // First-index queries are stored with index 0; encode sends no index for them.
          statistics.add(new StatRequestVariable(tableName, 0, StatRequestVariable.FIRST_INDEX_QUERY));
        } else if (requestType.compareTo(StatRequestVariable.queryTypeNames[StatRequestVariable.NEXT_INDEX_QUERY]) == 0) {
          tableName = statNames.elementAt(0);
          indexValue = Integer.parseInt(tmpIntIndexValue);
          statistics.add(new StatRequestVariable(tableName, indexValue, StatRequestVariable.NEXT_INDEX_QUERY));
        } else if (requestType.compareTo(StatRequestVariable.queryTypeNames[StatRequestVariable.UPDATE_REGISTER]) == 0) {
          String statName = statNames.elementAt(0);
          indexValue = Integer.parseInt(tmpIntIndexValue);
          String value = tmpUpdateValue;

          StatRequestVariable srv =
              new StatRequestVariable(statName, indexValue, StatRequestVariable.UPDATE_REGISTER);
          srv.setNewValue(value);

          statistics.add(srv);
        }
      } else {
        // An index lookup ignores statNames and uses the column name and value.
        statistics.add(new StatRequestVariable(tmpIndexColName, tmpIndexColValue));
      }
    }
  }

  /**
   * A new decoder per call keeps one decode's leftover state out of the next.
   */
  protected DefaultHandler getDecoder() {
    return new SAXDecoder();
  }
}
