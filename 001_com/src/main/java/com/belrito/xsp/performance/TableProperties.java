/*
 * Declares a named table's properties, a name and a set of column names, plus shared empty and
 * sizing constants.
 */
package com.belrito.xsp.performance;

public interface TableProperties
{
    static final String EMPTY = "";
    
    static final String[] EMPTY_TABLE = new String[0];

    static final int INIT_SIZE = 16;
    
    public String getName( );
    
    public void setName( String name );
    
    public String[] getColumnNameArray( );
    
    public void setColumnNameArray( String[] names );
}
