/*
 * Builds and reads a clear-alarm request that names one alarm, or all alarms, by name and
 * correlation parameter. The alarm constructor copies both values from an Alarm, and encode hands
 * them to the inherited put before the inherited encoder runs. Parse fills them back one tag at a
 * time, after which missingOrInvalidParsedData checks that both were seen.
 */
package com.belrito.xsp.smap;

/**
 * 
 * SMAP ClearAlarmRequest reference implementation
 * <br/> <i>UML Description :</i> <code>ClearAlarmRequest (from SMAPMessages)extends SMAPMessage</code>
 *
 */
public class SmapClearAlarmRequestMessage 
    extends SmapMessage
{

    /**
     * required serialization ID
     */
    private static final long serialVersionUID = 1L;
    private String alarmName;
    /**
     * Holds the Alarm.getCorrelationParameter text: the component value, the sub-component value
     * and each problem variable, each followed by a semicolon.
     */
    private String correlationParameter;
    
    /**
     * Constructor without any arguments
     */
    public SmapClearAlarmRequestMessage()
    {
        super.setMessageName( "ClearAlarmRequest" );
    }
    
    /**
     * A null alarm requests clearing all alarms
     * 
     * @param alarm
     */
    public SmapClearAlarmRequestMessage( Alarm alarm )
    {
        // Delegating to the no-arg constructor gives this message its name as well.
        this();
        this.alarmName = ( alarm == null ) ? "ALL" : alarm.getName();
        // For a null alarm this is an empty string rather than null, so the field is never null on
        // this path.
        this.correlationParameter = ( alarm == null ) ? "" : alarm.getCorrelationParameter();
    }
    
    /**
     * Get the alarm name that is supposed to be cleared
     * 
     * @return String
     */
    public String getAlarmName()
    {
        return this.alarmName;
    }
    
    public String getCorrelationParameter()
    {
        return this.correlationParameter;
    }
    
    @Override
    public String encode()
        throws SmapEncodingException
    {
        super.put( "name", this.alarmName );
        super.put( "correlationParameter", this.correlationParameter );
        return super.encode();
    }
    
    @Override
    public void parse( String qName, String tempValue )
        throws SmapParsingException
    {
        // Tag names match ignoring case. Unlike the response message, a null value is stored here,
        // which then makes missingOrInvalidParsedData return true; any other tag goes to the
        // superclass.
        if( qName.equalsIgnoreCase( "name" ) )
            this.alarmName = tempValue;
        else if ( qName.equalsIgnoreCase( "correlationParameter" ) )
            this.correlationParameter  = tempValue;
        else
            super.parse( qName, tempValue );
    }
    
    @Override
    public boolean missingOrInvalidParsedData()
    {
        // Only null counts as missing, so an empty correlation parameter is accepted.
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
        SmapClearAlarmRequestMessage smapAlarmMessage = null;
        long start = System.currentTimeMillis();
        long nbIterations = 100;
        // Timing loop: each of 100 passes builds a new message and encodes it twice, and only the
        // last pass's two results are printed.
        for ( long i = 0; i < nbIterations; i++ )
        {
            smapAlarmMessage = new SmapClearAlarmRequestMessage( alarm );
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
