/*
 * Holds the protocol IDs and error codes used on BCCT connections, and a map for each that gives a
 * readable name. Both maps are filled by static blocks when the class is first used. The two
 * ToString methods look a value up in its map, fall back to "unknown", and append the number in
 * decimal.
 */
package com.belrito.xsp.io;

import java.util.HashMap;
import java.util.Map;

public final class BcctConstants
{
    /**
     * The protocol IDs
     *
     */
    public static final short APP_PROTOCOL_NONE = 0x0000;

    public static final short APP_PROTOCOL_AS_OCI          = 0x0006;
    public static final short APP_PROTOCOL_AS_OCIC         = 0x000F;
    public static final short APP_PROTOCOL_ID_SNMP_SMAP    = 0x0013;
    public static final short APP_PROTOCOL_CONFIGD_ACCESS  = 0x0020;
    public static final short APP_PROTOCOL_CONFIGD_MGMT    = 0x0024;

    /**
     * Keyed by boxed Short, so a lookup must box the same short value, as protocolToString does.
     */
    public static final Map<Short, String> protocolNames;
    
	static
    {
		protocolNames = new HashMap<Short, String>();
		protocolNames.put(Short.valueOf(APP_PROTOCOL_NONE),           "None");
		protocolNames.put(Short.valueOf(APP_PROTOCOL_AS_OCI),         "OCI-P");
		protocolNames.put(Short.valueOf(APP_PROTOCOL_AS_OCIC),        "OCI-C");
		protocolNames.put(Short.valueOf(APP_PROTOCOL_ID_SNMP_SMAP),   "SNMP-SMAP");
		protocolNames.put(Short.valueOf(APP_PROTOCOL_CONFIGD_ACCESS), "CONFIGD ACCESS");
		protocolNames.put(Short.valueOf(APP_PROTOCOL_CONFIGD_MGMT),   "CONFIGD MANAGEMENT");
    }
    
	/**
	 * For example, 0x000F gives "OCI-C(15)", and an unlisted 0x0099 gives "unknown(153)".
	 */
	public static String protocolToString(short protocol)
    {
        String protocolName = protocolNames.get(Short.valueOf(protocol));
        
        if (protocolName == null)
        {
        	protocolName = "unknown";
        }
        
        return protocolName + "(" + protocol + ")";
    }

    
	/**
     * The error codes
     *
     */
    public static final byte ERROR_CODE_NONE                       = 0x00;
    /**
     * BcctACLGuard.allows returns 1 when the source address is rejected, which matches this code.
     */
    public static final byte ERROR_CODE_HOST_NOT_AUTHORIZED        = 0x01;
    public static final byte ERROR_CODE_PROTOCOL_NOT_AUTHORIZED    = 0x02;
    /**
     * BcctACLGuard.allows returns 3 when the destination address is rejected; a destination
     * rejection takes precedence over a source rejection.
     */
    public static final byte ERROR_CODE_INTERFACE_NOT_AUTHORIZED   = 0x03;
    public static final byte ERROR_CODE_MAX_NUMBER_OF_CONNECTIONS_REACHED = 0x04;
    
    public static final Map<Byte, String> errorCodeNames;
    
    static
    {
    	errorCodeNames = new HashMap<Byte, String>();
		errorCodeNames.put(Byte.valueOf(ERROR_CODE_NONE),                            "No error");
      	errorCodeNames.put(Byte.valueOf(ERROR_CODE_HOST_NOT_AUTHORIZED),             "Host is not authorized");
		errorCodeNames.put(Byte.valueOf(ERROR_CODE_PROTOCOL_NOT_AUTHORIZED),         "Protocol is not authorized");
		errorCodeNames.put(Byte.valueOf(ERROR_CODE_INTERFACE_NOT_AUTHORIZED),        "Interface is not authorized");
		errorCodeNames.put(Byte.valueOf(ERROR_CODE_MAX_NUMBER_OF_CONNECTIONS_REACHED),"Max number of connections has been reached");
    }
    
    /**
     * A byte is signed, so (byte)0xFF prints as "unknown(-1)"; a code of 4 prints as "Max number
     * of connections has been reached(4)".
     */
    public static String errorCodeToString(byte errorCode)
    {
        String errorCodeName = errorCodeNames.get(Byte.valueOf(errorCode));
        
        if (errorCodeName == null)
        {
        	errorCodeName = "unknown";
        }
        
        return errorCodeName + "(" + errorCode + ")";
    }
}
