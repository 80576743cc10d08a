/*
 * Provides read and write access to a keyed string configuration, with typed lookups that fall
 * back to a caller-supplied default.
 */
package com.belrito.xsp.app.base;

import java.util.Iterator;
import java.util.Properties;

public interface IXSPAppConfiguration 
{
  public Iterator<String> getKeys();
  
  public String getConfiguration(String key);
  
  public void setConfiguration(String key, String value);
  
  public Properties getProperties();  // Resource Properties
  
  /**
   * The defaultValue argument is what callers receive when the option cannot supply a boolean.
   */
  public boolean getBooleanOption(String key, boolean defaultValue);
  
  public int getIntegerOption(String key, int defaultValue);
  
  public long getLongOption(String key, long defaultValue);
  
  /**
   * Close the Resource.
   */
  public void close();
  
}
