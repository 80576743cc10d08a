package com.belrito.xsp.smap;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SMAP Alarm Notification with extra information:
 * <br/>- alarm's name
 * <br/>- alarm's state
 * <br/>- alarm's severity
 * <br/>- alarm's source component
 * <br/>- <i>(optional)</i> alarm's problem variables
 * <br/>- <i>(optional)</i> alarm's recommendation actions
 * <br/>  
 *
 */
public class Alarm 
    extends Notification
{

    /**
     * The alarm state is kept here rather than in Notification. equals and hashCode ignore it and
     * only deepEquals compares it, so an alarm stays equal to itself when it moves from On to
     * Cleared.
     */
    private AlarmState state;
    /**
     * The delimiter used to separate the correlation parameters into a single String
     */
    private final String correlationDelimiter = ";";
    
    /**
     * Indicates if this alarm supports manual clear
     */
    protected boolean supportsManualClear = false;

    /**
     * Create an Alarm object without any problem and recommmendation variable
     * <br/> Same as Alarm( name, state, severity, component, subComponent, null, null )
     * 
     * @param name
     * @param state
     * @param severity
     * @param component
     * @param subComponent
     */
    public Alarm( String name, AlarmState state, Severity severity, Component component, SubComponent subComponent )
    {
        // Null lists mean no problem or recommendation parameters. The correlation parameter then
        // stops after the subcomponent.
        this( name, state, severity, component, subComponent, null, null );
    }

    /**
     * Create an Alarm object with problem and/or recommmendation variables if any 
     * @param name
     * @param state
     * @param severity
     * @param component
     * @param subComponent
     * @param problemVariables
     * @param recommendedActions
     */
    public Alarm( String name, AlarmState state, Severity severity, Component component, SubComponent subComponent, 
        List<String> problemVariables, List<String> recommendedActions )
    {
        super( name, severity, component, subComponent, problemVariables, recommendedActions );
        this.state = state;
    }
    
    /**
     * Indicates if the alarm can be manually cleared
     * 
     * @return boolean
     */
    public boolean isSupportingManualClear()
    {
        return this.supportsManualClear;
    }
    
    public void setManualClearSupport( boolean isSupported )
    {
        this.supportsManualClear = isSupported;
    }
    
    /**
     * Returns the State of the alarm
     * 
     * @return AlarmState
     */
    public AlarmState getState()
    {
        return this.state;
    }

    /**
     * Sets the state of the alarm
     * 
     * @param state
     */
    public void setState( AlarmState state )
    {
        this.state = state;
    }
    
    /**
     * Builds the key used by equals, hashCode and the clear-alarm request. The key is the
     * component value, then the subcomponent value, then each problem variable in list order, with
     * every part followed by the delimiter. For component value 0, subcomponent value s and
     * problem variables "a" and "b", the result is "0;s;a;b;". A null problem list and an empty
     * one give the same key. Component and subcomponent must be non-null.
     */
    public String getCorrelationParameter()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append( this.component.getValue() );
        strBuilder.append( this.correlationDelimiter );
        strBuilder.append( this.subComponent.getValue() );
        strBuilder.append( this.correlationDelimiter );
        // Order matters here: the same problem variables in another order give a different key.
        if ( this.problemVariables != null )
        {
            for( String problemVariable : this.problemVariables )
            {
                strBuilder.append( problemVariable );
                strBuilder.append( this.correlationDelimiter );
            }
        }
        return strBuilder.toString();
    }

    /**
     * Comparing all the deep attributes of the alarm in separate comparison operations
     * 
     * @param compared
     * @return true if the two alarms are deep equals
     */
    public boolean deepEquals( Object compared )
    {
        // Stricter than equals. Name, component, subcomponent, severity and state must all match,
        // and then both problem lists must match entry by entry in order. A null list matches only
        // a null list, never an empty one. The compared alarm's name, component, subcomponent,
        // severity and state must be non-null.
        boolean isEquals = false;
        if ( compared instanceof Alarm )
        {
            Alarm comparedAlarm = ( Alarm )compared;
            if ( comparedAlarm.getName().equals( this.name ) && 
                 comparedAlarm.getComponent().equals( this.component ) &&
                 comparedAlarm.getSubComponent().equals( this.subComponent ) &&
                 comparedAlarm.getSeverity().equals( this.severity ) && 
                 comparedAlarm.getState().equals( this.state ) )
            {
                List<String> alarmProblemParameters = comparedAlarm.getProblemParameters();
                if ( alarmProblemParameters == null && this.problemVariables == null )
                    isEquals = true;
                else if ( alarmProblemParameters != null && this.problemVariables != null && 
                     alarmProblemParameters.size() == this.problemVariables.size() )
                {
                    boolean paramsEqual = true;
                    // Stops at the first differing entry.
                    for ( int i = 0; i < alarmProblemParameters.size() && paramsEqual == true; i++ )
                    {
                        paramsEqual = alarmProblemParameters.get( i ).equals( this.problemVariables.get( i ) );
                    }
                    isEquals = paramsEqual;
                }
                // Recommendation actions are looked at only when the problem parameters matched.
                if ( isEquals )
                {
                    List<String> alarmRecommendedActions = comparedAlarm.getRecommendationParameters();
                    isEquals = false;
                    if ( this.recommendationActions == null && alarmRecommendedActions == null )
                        isEquals = true;
                    else if ( alarmRecommendedActions != null && this.recommendationActions != null && 
                        alarmRecommendedActions.size() == this.recommendationActions.size() )
                    {
                        boolean paramsEqual = true;
                        for ( int i = 0; i < alarmRecommendedActions.size() && paramsEqual == true; i++ )
                        {
                            paramsEqual = alarmRecommendedActions.get( i ).equals( this.recommendationActions.get( i ) );
                        }
                        isEquals = paramsEqual;
                    }                
                }
            }
        }
        return isEquals;
    }
    
    /**
     * Does nothing here; subclasses may provide manual clear functionality
     */
    public void manualClear(){}
    
    /**
     * Comparison of two alarm is done through a correlation mechanism made up of two parameters:
     * <br/>- alarm's name
     * <br/>- alarm's correlation Parameter
     * 
     * @param compared
     * @return boolean 
     */
    @Override
    public boolean equals( Object compared )
    {
        // Two alarms are equal when their names and correlation parameters match. Severity, state,
        // recommendation actions and the manual-clear flag are ignored. Any non-Alarm argument,
        // null included, gives false.
        boolean isEquals = false;
        if ( compared instanceof Alarm )
        {
            Alarm comparedAlarm = ( Alarm )compared;
            isEquals = comparedAlarm.getName().equals( this.name );
            isEquals &= comparedAlarm.getCorrelationParameter().equals( this.getCorrelationParameter() );   
        }
        return isEquals;
    }    
    
    @Override
    public int hashCode()
    {
        // Hashes the name followed by the correlation parameter, the same inputs equals uses, so
        // equal alarms hash alike. A null name hashes as the text "null". Changing the name,
        // component, subcomponent or problem list while the alarm sits in a hash-based collection
        // changes its hash.
        return 
            new StringBuilder( String.valueOf( this.name ) ).append( this.getCorrelationParameter() ).toString().hashCode();
    }
    
    /**
     * Test method
     * @param args
     */
    public static void main( String[] args )
    {
        // Prints both directions of each comparison to show that equals is symmetric and rejects
        // non-alarms.
        Alarm alarm1 =
            new Alarm( "bwTestAlarm1", AlarmState.ON, Severity.LOW, Component.APPLICATIONSERVER, SubComponent.BCCT );
        
        Alarm alarm1_b =
            new Alarm( "bwTestAlarm1", AlarmState.ON, Severity.LOW, Component.APPLICATIONSERVER, SubComponent.BCCT );
        
        List<String> problemVariables = new ArrayList<String>();
        problemVariables.add( "problem variables - no 1" );
        Alarm alarm2 =
            new Alarm( "bwTestAlarm2", AlarmState.ON, Severity.LOW, Component.APPLICATIONSERVER, SubComponent.BCCT, problemVariables, null );
        
        List<String> problemVariables2 = new ArrayList<String>();
        problemVariables2.add( "problem variables - no 1" );
        Alarm alarm2_b =
            new Alarm( "bwTestAlarm2", AlarmState.ON, Severity.LOW, Component.APPLICATIONSERVER, SubComponent.BCCT, problemVariables2, null );
        
        // Same name and location as alarm2 but a different problem variable, so the correlation
        // parameter differs.
        List<String> problemVariables3 = new ArrayList<String>();
        problemVariables3.add( "problem variables - no 2" );
        Alarm alarm2_c =
            new Alarm( "bwTestAlarm2", AlarmState.ON, Severity.LOW, Component.APPLICATIONSERVER, SubComponent.BCCT, problemVariables3, null );        

        Object fakeAlarm = new Object();
        
        // Only checked when assertions are enabled with -ea.
        assert( alarm1.equals( alarm1_b ) );

        System.out.println( "Comparing alarm1 with alarm1_b - expecting 'true' : " + alarm1.equals( alarm1_b ) );
        System.out.println( "Comparing alarm1_b with alarm1 - expecting 'true' : " + alarm1_b.equals( alarm1 ) );
        System.out.println( "Comparing alarm1 with fakeAlarm - expecting 'false' : " + alarm1.equals( fakeAlarm ) );
        System.out.println( "Comparing fakeAlarm with alarm1 - expecting 'false' : " + fakeAlarm.equals( alarm1  ) );
        System.out.println( "Comparing alarm1 with alarm2 - expecting 'false' : " + alarm1.equals( alarm2 ) );
        System.out.println( "Comparing alarm2 with alarm1 - expecting 'false' : " + alarm2.equals( alarm1 ) );        
        System.out.println( "Comparing alarm2 with alarm2_b - expecting 'true' : " + alarm2.equals( alarm2_b ) );
        System.out.println( "Comparing alarm2_b with alarm2 - expecting 'true' : " + alarm2_b.equals( alarm2 ) );
        System.out.println( "Comparing alarm2 with alarm2_c - expecting 'false' : " + alarm2.equals( alarm2_c ) );
        System.out.println( "Comparing alarm2_c with alarm2 - expecting 'false' : " + alarm2_c.equals( alarm2 ) );        
    }

}
