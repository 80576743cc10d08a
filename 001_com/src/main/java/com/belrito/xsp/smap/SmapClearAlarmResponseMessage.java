/*
 * Carries the answer to a clear-alarm request: the alarm name and correlation parameter being
 * answered, plus a ClearReturnCodes result. Encode puts all three through the inherited put,
 * writing the code as its toString text. Parse turns that text back with valueOf, so the two must
 * stay in step.
 */
package com.belrito.xsp.smap;

/**
 * 
 * SMAPClearAlarmResponseMessage reference implementation
 * <br/> <i>UML Description :</i> <code>ClearAlarmResponse (from SMAPMessages)extends SMAPMessage</code>
 *
 */
public class SmapClearAlarmResponseMessage
    extends SmapMessage
{
    /**
     * required serialization ID
     */
    private static final long serialVersionUID = 1L;
    
    private String alarmName;
    private String correlationParameter;
    /**
     * The operation return code
     */
    private SmapConstants.ClearReturnCodes returnCode;
    
    /**
     * Default constructor 
     */
    public SmapClearAlarmResponseMessage()
    {
        super.setMessageName( "ClearAlarmResponse" );
    }
    
    /**
     * Constructor allowing one to set all mandatory message fields of this message type.
     * @param alarmName
     * @param correlationParameter
     * @param returnCode
     */
    public SmapClearAlarmResponseMessage( String alarmName, String correlationParameter, SmapConstants.ClearReturnCodes returnCode )
    {
        // Runs the default constructor first, so the message name is set before the fields.
        this();
        this.alarmName = alarmName;
        this.correlationParameter = correlationParameter;
        this.returnCode = returnCode;
    }
    
    /**
     * Get the return code
     * 
     * @return ClearReturnCodes
     */
    public SmapConstants.ClearReturnCodes getReturnCode()
    {
        return this.returnCode;
    }
    
    @Override
    public String encode()
        throws SmapEncodingException
    {
        super.put( "name",alarmName );
        super.put( "correlationParameter",correlationParameter );
        // returnCode must be set before encoding, because toString is called on it; a
        // default-constructed message that has not parsed a returnCode throws NullPointerException
        // here.
        super.put( "returnCode",returnCode.toString() );
        return super.encode();
    }

    @Override
    public void parse( String qName, String tempValue )
        throws SmapParsingException
    {
        // A null value is dropped before any tag check, so null values for unrecognized tags never
        // reach the superclass parse either.
        if ( tempValue == null )
            return;
        // Tags are matched ignoring case, and returnCode text such as SUCCESS must be a name that
        // valueOf accepts.
        if( qName.equalsIgnoreCase( "name" ) )
            this.alarmName = tempValue;        
        else if ( qName.equalsIgnoreCase( "correlationParameter" ) )
            this.correlationParameter  = tempValue;
        else if ( qName.equalsIgnoreCase( "returnCode" ) )
            this.returnCode  = SmapConstants.ClearReturnCodes.valueOf( tempValue );
        else
            super.parse( qName, tempValue );
    }
    
    @Override
    public boolean missingOrInvalidParsedData()
    {
        // Only name and correlation parameter are required here; whether returnCode was parsed
        // does not affect the result.
        if ( this.alarmName != null && this.correlationParameter != null && !super.missingOrInvalidParsedData() )
            return false;
        return true;
    }    
    
    /**
     * Test method
     * @param args
     */
    public static void main( String[] args )
    {
        Alarm alarm = new Alarm( "bwTestAlarm", AlarmState.ON, Severity.HIGH, Component.APPLICATIONSERVER, SubComponent.BCCT );
        
        alarm.addProblemParameter( "first problem parameter" );
        alarm.addProblemParameter( "second problem parameter" );
        alarm.addProblemParameter( "third problem parameter" );
        alarm.addRecommendationParameter( "it is recommended to put some useful information right here" );
        String encodedAlarm = "";
        String encodedAlarmTwo = "";
        SmapClearAlarmResponseMessage smapAlarmMessage = null;
        long start = System.currentTimeMillis();
        // 100 passes, each encoding a fresh message twice; the elapsed milliseconds and the last
        // two encodings are printed afterwards.
        long nbIterations = 100;
        for ( long i = 0; i < nbIterations; i++ )
        {
            // Builds each response from the same alarm data the request test uses, with SUCCESS as
            // the code.
            smapAlarmMessage = new SmapClearAlarmResponseMessage( alarm.getName(), alarm.getCorrelationParameter(),
                SmapConstants.ClearReturnCodes.SUCCESS );
            try
            {
                encodedAlarm = smapAlarmMessage.encode();
                encodedAlarmTwo = smapAlarmMessage.encode();
            }
            catch( SmapEncodingException e )
            {
                e.printStackTrace();
            }
        }
        long stop = System.currentTimeMillis();
        System.out.println( nbIterations+" iterations: "+ ( stop-start )+"ms" );
        System.out.println( encodedAlarm );
        System.out.println( encodedAlarmTwo );
    }
}
