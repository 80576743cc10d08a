/*
 * Holds one statistic result: a name, a value that may be null, and an index in which any negative
 * number means no index. isIndexed draws that line, and toString and StatResponseMessage.encode
 * show the index only when it returns true.
 */
package com.belrito.xsp.smap;

public class StatResponseVariable {
  String variableName;

  String variableValue;

  int variableIndex;

  public StatResponseVariable(String name, String value) {
    variableName = name;
    variableValue = value;
    variableIndex = -1;
  }

  public StatResponseVariable(String name, String value, int index) {
    variableName = name;
    variableValue = value;
    variableIndex = index;
  }

  public String getName() {
    return variableName;
  }

  public String getValue() {
    return variableValue;
  }

  public int getIndex() {
    return variableIndex;
  }

  public boolean isIndexed() {
    // A negative index passed to the three-argument constructor also counts as unindexed, so it is
    // never sent.
    if (variableIndex < 0) {
      return false;
    } else {
      return true;
    }
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("Name=");
    s.append(variableName);
    s.append(", Value=");
    s.append(variableValue);
    if (isIndexed()) {
      s.append(", index=");
      s.append(variableIndex);
    }
    return s.toString();
  }

}
