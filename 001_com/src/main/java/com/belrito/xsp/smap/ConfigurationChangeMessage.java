package com.belrito.xsp.smap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SMAP message containing a configuration change. Possible configuration changes are (static members of this class): <br/>
 * ConfigurationChangeMessage.AGENT_PROPERTIES<br/>
 * ConfigurationChangeMessage.ACCESS_LIST<br/>
 * ConfigurationChangeMessage.TRAP_FORWARDING_TABLE<br/>
 * ConfigurationChangeMessage.V3_USER_TABLE<br/>
 * <br/>
 * <br/>
 * <i>UML Description :</i> <code>ConfigurationChange (from SnmpInterface)extends SmapMessage</code>
 */
public class ConfigurationChangeMessage
    extends SmapMessage
{

    /**
     * required serialization ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message Name in XML document
     */
    public static final String MessageName = "ChangeConfiguration";

    /**
     * Tag in the attribute for collecting all the different configuration changes.
     */
    private static final String ConfigChangeTag = "configurationChange";

    /**
     * Tag for custom attributes for signaling the configuration change to the SMAP module.
     */
    private static final String ConfigChangeDataTag = "configurationChangeData";

    /**
     * These are the values listed under the configurationChange tag. parse accepts any text, not
     * only these.
     */
    public static final String AGENT_PROPERTIES = "agentproperties";

    public static final String ACCESS_LIST = "accesslist";

    public static final String TRAP_FORWARDING_TABLE = "trapforwardingtable";

    public static final String V3_USER_TABLE = "v3UserChange";

    /**
     * List with all the configuration changes that have been done.
     */
    List<String> changes = null;

    /**
     * List with all the additional data of the configuration changes.
     */
    List<String> data = null;

    /**
     * Default constructor
     */
    public ConfigurationChangeMessage()
    {
        // Leaves changes null, so encode throws until setChanges is called or changes are parsed.
        setMessageName( ConfigurationChangeMessage.MessageName );
    }

    /**
     * Constructor for the ConfigurationChange Message with the configurationChanges given. If the ch parameter is
     * null, no configurationChanges will be set and the encoding of this object will fail!
     * 
     * @param ch
     * @see ConfigurationChangeMessage#AGENT_PROPERTIES
     * @see ConfigurationChangeMessage#ACCESS_LIST
     * @see ConfigurationChangeMessage#TRAP_FORWARDING_TABLE
     * @see ConfigurationChangeMessage#V3_USER_TABLE
     */
    public ConfigurationChangeMessage( String[] ch )
    {
        setMessageName( ConfigurationChangeMessage.MessageName );
        setChanges( ch );
    }

    /**
     * Set the additional data for this configurationChange message. Set the parameter to null to clear the
     * additional data.
     * 
     * @param data the additional data or null
     */
    public void setAdditionalData( String[] data )
    {
        if ( data != null )
        {
            // Arrays.asList wraps the caller's array without copying, so later writes to that
            // array show up here until encode runs. The resulting list has a fixed size.
            this.data = Arrays.asList( data );
        }
        else
        {
            this.data = null;
        }
    }

    /**
     * Return the current additional data for this configurationChange message.
     * 
     * @return an array of the current additional data of this configurationChange message, or null
     */
    public String[] getAdditionalData()
    {
        // An empty list comes back as a one-element array holding null, because toArray fills the
        // given array and nulls the slot after the last entry.
        return this.data == null ? null : this.data.toArray( new String[1] );
    }

    /**
     * Set the configurationChanges for this configurationChange message. Set the parameter to null to clear the
     * configurationChanges.
     * 
     * @param ch the configuration changes
     * @see ConfigurationChangeMessage#AGENT_PROPERTIES
     * @see ConfigurationChangeMessage#ACCESS_LIST
     * @see ConfigurationChangeMessage#TRAP_FORWARDING_TABLE
     * @see ConfigurationChangeMessage#V3_USER_TABLE
     */
    public void setChanges( String[] ch )
    {
        if ( ch != null )
        {
            this.changes = Arrays.asList( ch );
        }
        else
        {
            this.changes = null;
        }
    }

    /**
     * Return the current configurationChanges for this configurationChange message.
     * 
     * @return an array of the current configuration changes of this configurationChange message, or null
     * @see ConfigurationChangeMessage#AGENT_PROPERTIES
     * @see ConfigurationChangeMessage#ACCESS_LIST
     * @see ConfigurationChangeMessage#TRAP_FORWARDING_TABLE
     * @see ConfigurationChangeMessage#V3_USER_TABLE
     */
    public String[] getChanges()
    {
        return this.changes == null ? null : this.changes.toArray( new String[1] );
    }

    /*
     * (non-Javadoc)
     * @see com.belrito.xsp.smap.SmapMessage#encode()
     */
    @Override
    public String encode()
        throws SmapEncodingException
    {
        // check for mandatory fields
        if ( this.changes == null )
        {
            // Only the changes are mandatory. An empty array passes this check and encodes with no
            // change entries.
            throw new SmapEncodingException( "No changes listed in message" );
        }
        // add start and end tag for each entry
        for ( int ix = 0; ix < this.changes.size(); ix++ )
        {
            super.put( ConfigurationChangeMessage.ConfigChangeTag, this.changes.get( ix ) );
        }
        // Encoding consumes the lists. After this call getChanges and getAdditionalData return
        // null, and a second encode throws until setChanges is called again.
        this.changes = null;
        // add the additional data
        if ( this.data != null )
        {
            for ( int i = 0; i < this.data.size(); i++ )
            {
                super.put( ConfigurationChangeMessage.ConfigChangeDataTag, this.data.get( i ) );
            }
        }
        // Additional data is dropped as well, whether or not it was set.
        this.data = null;
        return super.encode();
    }

    /**
     * Tag names are matched case-sensitively here. Tags other than the two below are dropped
     * rather than passed to the superclass. qName must be non-null.
     */
    @Override
    public void parse( String qName, String tempValue )
    {
        // check if there is a data to parse
        if ( tempValue == null )
        {
            // A null value adds no entry to either list.
            return;
        }
        // if there is an configuration change update the list
        if ( qName.equals( ConfigurationChangeMessage.ConfigChangeTag ) )
        {
            if ( this.changes == null )
            {
                // Lists are created on the first matching element, so they stay null when none
                // arrives. Repeated elements are appended in document order.
                this.changes = new ArrayList<String>( 2 );
            }
            this.changes.add( tempValue );
        }
        // if there is an additional data element update the list.
        if ( qName.equals( ConfigurationChangeMessage.ConfigChangeDataTag ) )
        {
            if ( this.data == null )
            {
                this.data = new ArrayList<String>( 2 );
            }
            this.data.add( tempValue );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belrito.xsp.smap.SmapMessage#missingOrInvalidParsedData()
     */
    @Override
    public boolean missingOrInvalidParsedData()
    {
        // ConfigurationChange is missing if no key is defined
        if ( this.changes == null || this.changes.size() < 1 )
        {
            // Additional data is optional. Only an absent or empty change list makes the parsed
            // message invalid.
            return true;
        }
        return false;
    }

}
