/*
 * Converts between a Notification and the SendNotification SMAP document. encode checks the four
 * mandatory fields, then puts the name, the integer values of severity, component and
 * subcomponent, and one element per var bind, escaping the text, before the base encode writes
 * them. parse rebuilds the same fields one element at a time, reading the integers back through
 * each enum's fromValue. decode turns the parsed fields into a Notification, and
 * missingOrInvalidParsedData tells whether they are complete enough for that.
 */
package com.belrito.xsp.smap;

import java.util.ArrayList;
import java.util.List;

/**
 * SMAP message carrying a Notification to the management agent. Severity, component and
 * subcomponent travel as their integer values.
 */
public class SmapNotificationMessage
    extends SmapMessage
{
    private static final long serialVersionUID = 1L;

    protected String name;
    protected Severity severity;
    protected Component component;
    protected SubComponent subcomponent;
    /**
     * Null when absent; parsing appends one entry per problemVarBind element, in document order.
     */
    protected List<String> problemVarBinds;
    protected List<String> recommendedActionVarBinds;

    /**
     * Constructor without any arguments, for a message to be parsed
     */
    public SmapNotificationMessage()
    {
        // The base class writes this as the messageName and checks it in its own
        // missingOrInvalidParsedData.
        super.setMessageName( "SendNotification" );
    }

    /**
     * Converts a Notification to a SmapNotificationMessage
     *
     * @param notification the notification to send, not null
     */
    public SmapNotificationMessage( Notification notification )
    {
        // A null notification throws NullPointerException on the first getter.
        this( notification.getName(), notification.getSeverity(), notification.getComponent(),
            notification.getSubComponent(), notification.getProblemParameters(),
            notification.getRecommendationParameters() );
    }

    public SmapNotificationMessage( String name, Severity severity, Component component, SubComponent subComponent,
        List<String> problemVariables, List<String> recommendedActions )
    {
        this();
        this.name = name;
        this.severity = severity;
        this.component = component;
        this.subcomponent = subComponent;
        this.problemVarBinds = problemVariables;
        this.recommendedActionVarBinds = recommendedActions;
    }

    @Override
    public String encode()
        throws SmapEncodingException
    {
        // Checked before any put, so a failure adds nothing to the params; the two lists may be
        // null or empty.
        if ( this.name == null || this.severity == null || this.component == null || this.subcomponent == null )
            throw new SmapEncodingException( "Mandatory field missing: name, severity, component or subComponent" );
        super.put( "name", escapeText( this.name ) );
        super.put( "severity", this.severity.getValue() );
        super.put( "component", this.component.getValue() );
        super.put( "subComponent", this.subcomponent.getValue() );
        // Each list entry becomes its own element under the same key, in list order: for example,
        // two problems give two problemVarBind elements.
        if ( this.problemVarBinds != null )
        {
            for ( String problem : this.problemVarBinds )
                super.put( "problemVarBind", escapeText( problem ) );
        }
        if ( this.recommendedActionVarBinds != null )
        {
            for ( String action : this.recommendedActionVarBinds )
                super.put( "recommendedActionVarBind", escapeText( action ) );
        }
        return super.encode();
    }

    @Override
    public void parse( String qName, String tempValue )
        throws SmapParsingException
    {
        // A null value is the element-start call; only the end call, which carries the text, sets
        // a field.
        if ( tempValue == null )
            return;
        // A nil element gives null here, which clears a field or adds a null entry to a list
        // rather than failing.
        String value = valueOrNull( tempValue );
        try
        {
            // Tag names match regardless of case, so SEVERITY with text 3 sets severity to
            // Severity.fromValue(3).
            if ( qName.equalsIgnoreCase( "name" ) )
                this.name = value;
            else if ( qName.equalsIgnoreCase( "severity" ) )
                this.severity = ( value == null ) ? null : Severity.fromValue( Integer.parseInt( value ) );
            else if ( qName.equalsIgnoreCase( "component" ) )
                this.component = ( value == null ) ? null : Component.fromValue( Integer.parseInt( value ) );
            else if ( qName.equalsIgnoreCase( "subComponent" ) )
                this.subcomponent = ( value == null ) ? null : SubComponent.fromValue( Integer.parseInt( value ) );
            else if ( qName.equalsIgnoreCase( "problemVarBind" ) )
                this.problemVarBinds = add( this.problemVarBinds, value );
            else if ( qName.equalsIgnoreCase( "recommendedActionVarBind" ) )
                this.recommendedActionVarBinds = add( this.recommendedActionVarBinds, value );
            else
                super.parse( qName, tempValue );
        }
        catch ( NumberFormatException e )
        {
            // Only Integer.parseInt throws this, for severity, component or subComponent text that
            // is not an integer.
            throw new SmapParsingException( qName + " is not a number: " + value );
        }
    }

    private static List<String> add( List<String> list, String value )
    {
        // The list is created on the first value, so a message parsed without var binds keeps a
        // null list.
        List<String> result = ( list == null ) ? new ArrayList<String>( 1 ) : list;
        result.add( value );
        return result;
    }

    @Override
    public boolean missingOrInvalidParsedData()
    {
        // The same four fields that encode demands, plus the base check of the message name.
        return this.name == null || this.severity == null || this.component == null || this.subcomponent == null
            || super.missingOrInvalidParsedData();
    }

    /**
     * Converts the message back to a Notification
     *
     * @return Notification
     */
    public Notification decode()
    {
        // The parsed lists are passed as they are, so a list that was never parsed stays null.
        return new Notification( this.name, this.severity, this.component, this.subcomponent, this.problemVarBinds,
            this.recommendedActionVarBinds );
    }
}
