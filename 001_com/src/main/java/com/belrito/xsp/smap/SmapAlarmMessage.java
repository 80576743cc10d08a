package com.belrito.xsp.smap;

import java.util.List;

/**
 * 
 * SMAPAlarmMessage reference implementation
 * <br/> <i>UML Description :</i> <code>SMAPAlarmMessage (from SMAPMessages)extends SMAPNotificationMessage</code>
 *
 */
public class SmapAlarmMessage
    extends SmapNotificationMessage
{
    /**
     * required serialization ID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Starts as UNINITIALIZED, so a message built with the no-argument constructor fails encode
     * and validation until a state is set or parsed.
     */
    private AlarmState state = AlarmState.UNINITIALIZED;

    /**
     * Constructor without any arguments
     */
    public SmapAlarmMessage()
    {}
    
    /**
     * Special constructor to ease conversion from Alarm to SMAPAlarmMessage
     * 
     * @param alarm Alarm instance to be converted to SMAPAlarmMessage
     */
    public SmapAlarmMessage( Alarm alarm )
    {
        // alarm must be non-null.
        this( alarm.getName(), alarm.getSeverity(), alarm.getComponent(), alarm.getSubComponent(), alarm.getProblemParameters(),
            alarm.getRecommendationParameters(), alarm.getState() );
    }
    
    /**
     * Constructor to create a new instance
     * 
     * @param name Name of the alarm
     * @param severity Severity
     * @param component Component that generates the Alarm
     * @param subComponent SubComponent that generates the Alarm
     * @param problemVariables List of String with problem parameters
     * @param recommendedActions List of String with recommended actions
     * @param state State of the alarm (On,Off,Cleared)
     */
    public SmapAlarmMessage( String name, Severity severity, Component component, SubComponent subComponent,
        List<String> problemVariables, List<String> recommendedActions, AlarmState state )
    {
        super( name, severity, component, subComponent, problemVariables, recommendedActions );
        this.setState( state );
        super.setMessageName( "SendAlarm" );
    }

    /**
     * Get the alarm state
     * 
     * @return AlarmState
     */
    public AlarmState getState()
    {
        return this.state;
    }

    /**
     * Set the alarm state
     * 
     * @param state
     */
    public void setState( AlarmState state )
    {
        this.state = state;
    }
    
    @Override
    public String encode()
        throws SmapEncodingException
    {
        // A null state and UNINITIALIZED are both refused.
        if ( this.state == null || this.state.equals( AlarmState.UNINITIALIZED ) )
            throw new SmapEncodingException( "Mandatory field missing: AlarmState not initialized" );
        // The state travels as its integer value, for example 1 for ON. parse turns it back with
        // AlarmState.fromValue.
        super.put( "alarmState", this.state.getValue() );
        return super.encode();
    }

    @Override
    public void parse( String qName, String tempValue )
        throws SmapParsingException
    {
        // The tag is matched ignoring case. Text that is not a number throws
        // NumberFormatException. A number with no AlarmState, such as 7, leaves the state null,
        // which missingOrInvalidParsedData then reports. A null value falls through to the
        // superclass.
        if ( qName.equalsIgnoreCase( "alarmState" ) && tempValue!= null )
            this.state = AlarmState.fromValue( Integer.parseInt( tempValue ) );
        else
            super.parse( qName, tempValue );
    }

    @Override
    public boolean missingOrInvalidParsedData()
    {
        // Valid only when a real state is present and the superclass fields pass their own check.
        if ( this.state != null && !this.state.equals( AlarmState.UNINITIALIZED ) && !super.missingOrInvalidParsedData() )
            return false;
        return true;
    }

    /**
     * Convenience method to convert a SMAPAlarmMessage to an Alarm
     * 
     * @return Alarm resulting conversion
     */
    @Override
    public Alarm decode()
    {
     // The new Alarm starts with manual clear unsupported, since the Alarm constructor leaves that
     // flag false.
     return new Alarm( this.name, this.state, this.severity, this.component, this.subcomponent, this.problemVarBinds, this.recommendedActionVarBinds );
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
        SmapAlarmMessage smapAlarmMessage = null;
        long start = System.currentTimeMillis();
        // Each round builds a message from the same alarm and encodes it twice. The whole loop is
        // timed.
        long nbIterations = 100;
        for ( long i = 0; i < nbIterations; i++ )
        {
            smapAlarmMessage = new SmapAlarmMessage( alarm );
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
        Notification decodedAlarm = smapAlarmMessage.decode();
        // Neither Alarm nor Notification overrides toString, so this prints the default
        // class-and-hash form.
        System.out.println( decodedAlarm );
    }    
}
