/*
 * Stores the table name and column names for TableProperties implementations, and maps null input
 * to empty values.
 */
package com.belrito.xsp.performance;

import java.util.HashSet;
import java.util.Iterator;

public abstract class TablePropertiesImpl implements TableProperties
{
    private String name = EMPTY;

    /**
     * A HashSet, so duplicate column names collapse to one and getColumnNameArray returns them in
     * no fixed order.
     */
    private HashSet colNames = new HashSet( INIT_SIZE );
    
    public TablePropertiesImpl( )
    {
    }
    
    public String getName( )
    {
        return( this.name );
    }
    
    public void setName( String name )
    {
        // Null becomes the empty string, so getName never returns null.
        this.name = (name == null ? EMPTY : name);
    }
    
    public String[] getColumnNameArray( )
    {
        String[] array = new String[this.colNames.size()];
        Iterator it = this.colNames.iterator();
        
        int index = 0;
        while( it.hasNext() )
        {
            array[index++] = (String)it.next();
        }
        
        return( array );
    }
    
    public void setColumnNameArray( String[] array )
    {
        this.colNames.clear();
        
        // The set is cleared before this check, so a null array leaves no columns.
        if( array == null )
            return;
        
        int length = array.length;
        for( int i = 0; i < length; ++i )
        {
            this.colNames.add( array[i] );
        }
    }
}
