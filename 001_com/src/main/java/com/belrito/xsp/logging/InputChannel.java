package com.belrito.xsp.logging;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A named source of log messages. A message passes only if the channel is enabled and its severity
 * is at least the channel severity; for the variants taking values, the values must also match the
 * category filters. It is then built into a Message and handed to the LogQueue. Higher numbers are
 * more severe: warn 4, notice 3, info 2, fieldDebug 1, devDebug 0.
 */
public class InputChannel
{

    /**
     * Package-private, so instances come from a LogManager; DefaultLogManager passes itself as the
     * queue.
     */
    InputChannel(String name, LogQueue logQueue)
    {
        this.name = name;
        this.logQueue = logQueue;
    }

    /**
     * Turn this InputChannel on or off.
     */
    public void setEnabled(boolean enabled)
    {
        /*
         * I am not synchronizing the set/get of this variable. If the set fails the
         * first time, we'll try again later. No biggie.
         */
        this.enabled = enabled;
    }

    /**
     * Returns true iff the InputChannel will currently generate a log message with
     * the given severity.
     */
    public boolean isActive(short severity)
    {
        if (!enabled)
            return false;
        // A severity equal to the channel severity counts as active; channel severity 3 accepts 3
        // and 4 but not 2.
        if (severity >= this.severity)
            return true;
        else
            return false;
    }

    /**
     * Get the InputChannel name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns true iff this inputChannel is currently enabled. This reflects the
     * state that was set using "setEnabled". It does NOT reflect the severity of
     * the channel!! Use "isActive" to see what messages will be logged and, more
     * importantly, what messages you should bother to create!
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Get the severity currently assigned to this input channel.
     */
    public short getSeverity()
    {
        return severity;
    }

    /**
     * Write a message to the log.
     */
    public void log(String s, short severity)
    {
        if (!enabled)
            return;
        if (severity < this.severity)
            return;
        // No values are passed, so category filters are not applied and no metadata is attached.
        logUnconditional(s, severity, null);
    }

    /**
     * Write a message to the log.
     */
    public void log(Throwable e, short severity)
    {
        if (!enabled)
            return;
        if (severity < this.severity)
            return;
        logUnconditional(e, severity, null);
    }

    /**
     * Write a WARNING message to the log. Use this like the log method but save a
     * little space.
     */
    public final void warn(String text)
    {
        if (!enabled)
            return;
        // Same test as log with a fixed severity; with channel severity 3, warn and notice pass
        // while info and the debug levels return here.
        if (4 < this.severity)
            return;
        logUnconditional(text, (short) 4, null);
    }

    /**
     * Write a NOTICE message to the log. Use this like the log method but save a
     * little space.
     */
    public final void notice(String text)
    {
        if (!enabled)
            return;
        if (3 < this.severity)
            return;
        logUnconditional(text, (short) 3, null);
    }

    /**
     * Write a INFORMATIONAL message to the log. Use this like the log method but
     * save a little space.
     */
    public final void info(String text)
    {
        if (!enabled)
            return;
        if (2 < this.severity)
            return;
        logUnconditional(text, (short) 2, null);
    }

    /**
     * Write a FIELD DEBUG message to the log. Use this like the log method but save
     * a little space.
     */
    public final void fieldDebug(String text)
    {
        if (!enabled)
            return;
        if (1 < this.severity)
            return;
        logUnconditional(text, (short) 1, null);
    }

    /**
     * Write a DEV DEBUG message to the log. Use this like the log method but save a
     * little space.
     */
    public final void devDebug(String text)
    {
        if (!enabled)
            return;
        // devDebug passes only when the channel severity is 0 or lower, as with the unconfigured
        // value -1 once enabled.
        if (0 < this.severity)
            return;
        logUnconditional(text, (short) 0, null);
    }

    /**
     * Write a WARNING message to the log. Use this like the log method but save a
     * little space.
     */
    public final void warn(Throwable oo)
    {
        if (!enabled)
            return;
        if (4 < this.severity)
            return;
        logUnconditional(oo, (short) 4, null);
    }

    /**
     * Write a NOTICE message to the log. Use this like the log method but save a
     * little space.
     */
    public final void notice(Throwable oo)
    {
        if (!enabled)
            return;
        if (3 < this.severity)
            return;
        logUnconditional(oo, (short) 3, null);
    }

    /**
     * Write a INFORMATIONAL message to the log. Use this like the log method but
     * save a little space.
     */
    public final void info(Throwable oo)
    {
        if (!enabled)
            return;
        if (2 < this.severity)
            return;
        logUnconditional(oo, (short) 2, null);
    }

    /**
     * Write a FIELD DEBUG message to the log. Use this like the log method but save
     * a little space.
     */
    public final void fieldDebug(Throwable oo)
    {
        if (!enabled)
            return;
        if (1 < this.severity)
            return;
        logUnconditional(oo, (short) 1, null);
    }

    /**
     * Write a DEV DEBUG message to the log. Use this like the log method but save a
     * little space.
     */
    public final void devDebug(Throwable oo)
    {
        if (!enabled)
            return;
        if (0 < this.severity)
            return;
        logUnconditional(oo, (short) 0, null);
    }

    /**
     * Write a WARNING message to the log. Use this like the log method but save a
     * little space.
     */
    public final void warn(String text, String... values)
    {
        if (!enabled)
            return;
        if (4 < this.severity)
            return;
        // Requires setConfiguration to have run, since categoryFilters starts null. A call with
        // text alone binds to the overload without values, so filters apply only when values are
        // given explicitly.
        if (categoryFilters.matchFilters(values))
            logUnconditional(text, (short) 4, values);
    }

    /**
     * Write a NOTICE message to the log. Use this like the log method but save a
     * little space.
     */
    public final void notice(String text, String... values)
    {
        if (!enabled)
            return;
        if (3 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(text, (short) 3, values);
    }

    /**
     * Write a INFORMATIONAL message to the log. Use this like the log method but
     * save a little space.
     */
    public final void info(String text, String... values)
    {
        if (!enabled)
            return;
        if (2 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(text, (short) 2, values);
    }

    /**
     * Write a FIELD DEBUG message to the log. Use this like the log method but save
     * a little space.
     */
    public final void fieldDebug(String text, String... values)
    {
        if (!enabled)
            return;
        if (1 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(text, (short) 1, values);
    }

    /**
     * Write a DEV DEBUG message to the log. Use this like the log method but save a
     * little space.
     */
    public final void devDebug(String text, String... values)
    {
        if (!enabled)
            return;
        if (0 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(text, (short) 0, values);
    }

    /**
     * Write a WARNING message to the log. Use this like the log method but save a
     * little space.
     */
    public final void warn(Throwable oo, String... values)
    {
        if (!enabled)
            return;
        if (4 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(oo, (short) 4, values);
    }

    /**
     * Write a NOTICE message to the log. Use this like the log method but save a
     * little space.
     */
    public final void notice(Throwable oo, String... values)
    {
        if (!enabled)
            return;
        if (3 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(oo, (short) 3, values);
    }

    /**
     * Write a INFORMATIONAL message to the log. Use this like the log method but
     * save a little space.
     */
    public final void info(Throwable oo, String... values)
    {
        if (!enabled)
            return;
        if (2 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(oo, (short) 2, values);
    }

    /**
     * Write a FIELD DEBUG message to the log. Use this like the log method but save
     * a little space.
     */
    public final void fieldDebug(Throwable oo, String... values)
    {
        if (!enabled)
            return;
        if (1 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(oo, (short) 1, values);
    }

    /**
     * Write a DEV DEBUG message to the log. Use this like the log method but save a
     * little space.
     */
    public final void devDebug(Throwable oo, String... values)
    {
        if (!enabled)
            return;
        if (0 < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(oo, (short) 0, values);
    }

    /**
     * Write a message to the log.
     */
    public void log(String s, short severity, String... values)
    {
        if (!enabled)
            return;
        if (severity < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(s, severity, values);
    }

    /**
     * Write a message to the log.
     */
    public void log(Throwable e, short severity, String... values)
    {
        if (!enabled)
            return;
        if (severity < this.severity)
            return;
        if (categoryFilters.matchFilters(values))
            logUnconditional(e, severity, values);
    }

    /* ------------------------------------------------------------------------ */

    /* -- Package and private ------------------------------------------ */

    void setSeverity(short severity)
    {
        // Changes only the threshold; enabled and the category filters keep their values.
        this.severity = severity;
    }

    /**
     * log message unconditionally--do not test the log level
     */
    private final void logUnconditional(String s, short severity, String[] categoryValues)
    {
        // The timestamp is taken when the message is logged, not when the queue writes it.
        Message m = new Message(s, severity, System.currentTimeMillis(), name);
        
        if (categoryValues != null)
        {
            for (int i = 0; i < categoryValues.length; i++)
            {
                // The i-th value is paired with the i-th category name; matchFilters has already
                // required the counts to be equal.
                m.addMetaData(new MetaData(categoryValues[i], categoryFilters.getCategories()[i]));
            }
        }
        logQueue.enqueue(m);

    }

    /**
     * log message unconditionally--do not test the log level
     */
    private final void logUnconditional(Throwable e, short severity, String[] categoryValues)
    {
        Message m = new Message(e, severity, System.currentTimeMillis(), name);
        
        if (categoryValues != null)
        {
            for (int i = 0; i < categoryValues.length; i++)
            {
                m.addMetaData(new MetaData(categoryValues[i], categoryFilters.getCategories()[i]));
            }
        }
        logQueue.enqueue(m);

    }
    
    
    /**
     * Category names and value sets are stored in the iteration order of the configured
     * collection, and values are matched by position against that order.
     */
    private class CategoryFilters
    {
        private String[] categoryNames;
        private Vector<HashSet<String>> categoriesValues;
        
        CategoryFilters(Collection<LogManagerConfigurator.Category> categoryFilters)
        {
            this.categoryNames = new String[categoryFilters.size()];
            this.categoriesValues = new Vector<HashSet<String>>(categoryFilters.size());
            for (LogManagerConfigurator.Category categoryFilter : categoryFilters)
            {
                // The current vector size is the index of the category being added, which keeps
                // names and value sets aligned.
                this.categoryNames[this.categoriesValues.size()] = categoryFilter.getName();
                HashSet<String> values = new HashSet<String>();
                for (String value : categoryFilter.getValues())
                {
                    values.add(value);
                }
                this.categoriesValues.add(values);
            }
        }
        
        String[] getCategories()
        {
            return this.categoryNames;
        }
        
        boolean matchFilters(String[] values)
        {
            // A wrong number of values never matches; with no categories configured, only an empty
            // values array matches.
            if (values.length != this.categoryNames.length)
            {
                return false;
            }
            
            Iterator<HashSet<String>> it = this.categoriesValues.iterator();
            for (int i = 0; i < values.length; i++)
            {
                // Each value must be one of its category's configured values; a category with no
                // values rejects every message.
                if (!it.next().contains(values[i]))
                {
                    return false;
                }
            }
            return true;
        }
        
    }
    
    /**
     * Replaces enabled, severity and filters together; a null collection fails in the
     * CategoryFilters constructor.
     */
    void setConfiguration(boolean enabled, short severity, Collection<LogManagerConfigurator.Category> categories)
    {
        this.enabled = enabled;
        this.severity = severity;
        this.categoryFilters = new CategoryFilters(categories);
    }

    /**
     * The category filters a message's category values must match.
     */
    protected CategoryFilters categoryFilters = null;

    /**
     * Has this channel been turned on/off using setEnabled? Invalid until we get a
     * valid configuration.
     */
    protected boolean enabled = false;

    /**
     * The minimum severity logged by this channel. Invalid until we get a valid
     * configuration.
     */
    protected short severity = -1;

    /**
     * A reference to a instance of an occurrence of LogQueue
     */
    private LogQueue logQueue;

    /**
     * This is the name given to this input channel
     */
    private String name;

}
