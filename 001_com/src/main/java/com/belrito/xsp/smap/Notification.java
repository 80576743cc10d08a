package com.belrito.xsp.smap;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * SMAP Alarm Notification
 * <br/> <i>UML Description :</i> <code>Alarm (from SmapMessages)</code>
 *
 */
public class Notification
{
    /**
     * The problem and recommendation lists start null. Null and an empty list are distinct states,
     * and Alarm.deepEquals treats them as different.
     */
    protected String name;
    protected Severity severity;
    protected Component component;
    protected SubComponent subComponent;
    protected List<String> problemVariables = null;
    protected List<String> recommendationActions = null;
    /**
     * No constructor sets this. It stays 0 until setTimestamp is called and takes no part in Alarm
     * equality.
     */
    protected long timestamp;

    /**
     * Create a Notification object without any problem and recommmendation variable
     * <br/> Same as Notification( name, severity, component, subComponent, null, null )
     * 
     * @param name
     * @param severity
     * @param component
     * @param subComponent
     */
    public Notification( String name, Severity severity, Component component, SubComponent subComponent )
    {
        this( name, severity, component, subComponent, null, null );
    }

    /**
     * Create a Notification object with problem and/or recommmendation variables if any 
     * @param name
     * @param severity
     * @param component
     * @param subComponent
     * @param problemVariables
     * @param recommendedActions
     */
    public Notification( String name, Severity severity, Component component, SubComponent subComponent, 
        List<String> problemVariables, List<String> recommendedActions )
    {
        this.name = name;
        this.severity = severity;
        this.component = component;
        this.subComponent = subComponent;
        // Both lists are kept by reference, not copied. Later edits by the caller change this
        // notification, and for an Alarm they also change its correlation parameter and hash code.
        this.problemVariables = problemVariables;
        this.recommendationActions = recommendedActions;        
    }

    /**
     * Returns the name of the notification
     * 
     * @return String
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the severity of the notification
     * 
     * @return Severity
     */
    public Severity getSeverity()
    {
        return this.severity;
    }

    /**
     * Returns the component which originated the notification
     * 
     * @return Component
     */
    public Component getComponent()
    {
        return this.component;
    }

    /**
     * Returns the subComponent which originated the notification
     * 
     * @return SubComponent
     */
    public SubComponent getSubComponent()
    {
        return this.subComponent;
    }
    
    /**
     * Returns the list of parameters related to the problem
     * 
     * @return List<String>
     */
    public List<String> getProblemParameters()
    {
        // Returns the stored list itself, so edits made through it change this notification.
        return this.problemVariables;
    }

    /**
     * Returns the list of parameters related to the recommendation
     * 
     * @return List<String>
     */
    public List<String> getRecommendationParameters()
    {
        return this.recommendationActions;
    }

    /**
     * Sets the name of the notification
     * 
     * @param name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Sets the severity of the notification
     * 
     * @param severity
     */
    public void setSeverity( Severity severity )
    {
        this.severity = severity;
    }

    /**
     * Sets the component which originates the notification
     * 
     * @param component
     */
    public void setComponent( Component component )
    {
        this.component = component;
    }
    
    /**
     * Sets the subComponent which originates the notification
     * 
     * @param subComponent
     */
    public void setSubComponent( SubComponent subComponent )
    {
        this.subComponent = subComponent;
    }

    /**
     * Sets a list of notification problem parameters 
     * 
     * @param problemVariables
     */
    public void setProblemParameter( List<String> problemVariables )
    {
        // Replaces the whole list. Null removes all problem parameters.
        this.problemVariables = problemVariables;
    }

    /**
     * Adds a new problem parameter to the current list (appending)
     * 
     * @param problemVariable
     */
    public void addProblemParameter( String problemVariable )
    {
        // Creates the list on first use. If a list was handed in by a caller, the entry is
        // appended to that same list, and a fixed-size list rejects the add.
        if( this.problemVariables == null )
            this.problemVariables = new ArrayList<String>( 1 );
        this.problemVariables.add( problemVariable );
    }    
    
    /**
     * Sets a list of notification recommendation parameters
     * 
     * @param recommendationActions
     */
    public void setRecommendationParameter( List<String> recommendationActions )
    {
        this.recommendationActions = recommendationActions;
    }
    
    /**
     * Adds a new recommendation parameter to the current list (appending)
     * 
     * @param recommendationAction
     */
    public void addRecommendationParameter( String recommendationAction )
    {
        // Same lazy creation and shared-list behaviour as addProblemParameter.
        if( this.recommendationActions == null )
            this.recommendationActions = new ArrayList<String>( 1 );
        this.recommendationActions.add( recommendationAction );
    }

    public void setTimestamp( long timestamp )
    {
        this.timestamp=timestamp;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }    
}
