package com.belrito.xsp.logging;

/**
 * Meta data fields contained in a Message object.
 * 
 * These fields can have an associated name so that search / filter criteria can be applied
 */
class MetaData
{
    /** The metadata value */
    public Object value;
    /** The metadata name */
    public Object filterCategory;

    /**
     * Constructor
     *
     * @param value Metadata value
     */
    public MetaData(Object value)
    {
        // Without a category the value is printed but never found by getFilterable.
        this.value = value;
    }

    /**
     * Constructor
     *
     * @param value Metadata value
     * @param filterCategory Metadata name
     */
    public MetaData(Object value, Object filterCategory)
    {
        this.value = value;
        this.filterCategory = filterCategory;
    }
}
