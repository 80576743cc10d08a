/*
 * Describes one entry of a statistics request: a type code plus the fields that type uses. Each
 * constructor sets the type for its own shape of request. queryTypeNames holds the text form of
 * each code and is indexed by the code.
 */
package com.belrito.xsp.smap;

public class StatRequestVariable {
  int requestType;

  public static final int REGISTER_QUERY = 0;

  public static final int TABLE_QUERY = 1;

  public static final int FIRST_INDEX_QUERY = 2;

  public static final int NEXT_INDEX_QUERY = 3;

  public static final int INDEX_LOOKUP_QUERY = 4;

  public static final int UPDATE_REGISTER = 5;

  /**
   * Positions must match the constants; for example, queryTypeNames[TABLE_QUERY] is "tableQuery".
   * Encoding and decoding both depend on this.
   */
  public static final String[] queryTypeNames = {"registerQuery", "tableQuery", "firstIndexQuery",
      "nextIndexQuery", "indexLookupQuery", "updateRegister"};

  String variableName = null;

  /**
   * -1 when no index was given.
   */
  int variableIndex = -1;

  String indexColName = null;

  String indexColValue = null;

  String newValue = null;

  public StatRequestVariable(String name) {
    variableName = name;
    requestType = REGISTER_QUERY;
  }

  public StatRequestVariable(String name, int index) {
    variableName = name;
    variableIndex = index;
    requestType = TABLE_QUERY;
  }

  public StatRequestVariable(String name, int index, int type) {
    variableName = name;
    variableIndex = index;
    requestType = type;
  }

  /**
   * Index lookups leave variableName null and variableIndex at -1.
   */
  public StatRequestVariable(String indexColumnName, String indexValue) {
    indexColName = indexColumnName;
    indexColValue = indexValue;
    requestType = INDEX_LOOKUP_QUERY;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public String getName() {
    return variableName;
  }

  public int getIndex() {
    return variableIndex;
  }

  public int getRequestType() {
    return this.requestType;
  }

  public String getIndexColName() {
    return this.indexColName;
  }

  public String getIndexColValue() {
    return this.indexColValue;
  }
}
