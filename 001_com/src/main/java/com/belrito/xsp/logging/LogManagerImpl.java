package com.belrito.xsp.logging;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator;
import com.belrito.xsp.logging.configloader.LoggingConfigLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implementation of the log manager which maintains a queue of outgoing logs
 * that get written by a dedicated logging thread.
 */
class LogManagerImpl extends LogManager
implements Runnable, LogManagerConfigurator, LogQueue
{
    /** Default priority of the logging queue thread */
    public static final int DEFAULT_QUEUE_PRIORITY = 4;

    /** Default limit for the queue size */
    public static final int DEFAULT_QUEUE_SIZE_LIMIT = 50000;

    /** Default severity for input channels */
    public static final int DEFAULT_SEVERITY = 2;

    /** Interval between checks of the configuration file for changes */
    public static final int CONFIG_RELOAD_INTERVAL_MSEC = 5000;

    /** Time to wait after a failure to deliver a message */
    public static final int WAIT_TIME_ON_ERROR = 5000;

    /** Queue fill ratio below which a raised queue full alarm is cleared */
    public static final float THRESHOLD_TO_CLEAR_QUEUE_FULL_ALARM = 0.6F;

        /**
         * Constructor.  
         * Note that the loaded configuration may start a thread for writing logs.
         * 
         * @param logConfigFilePath Path to a log configuration file
         * @param relativeLogFilePath Relative log file path
         * 
         * @throws Exception If anything went wrong during initialization of the object
         */
        LogManagerImpl(
                String logConfigFilePath,
                String relativeLogFilePath )
        throws Exception
        {
            //
            // Store the path to the configuration file.
            // It will be used in getInputChannel below to report
            // a mismatch between the configured channels and
            //  the ones added due to the application making use of them.
            //
            this.logConfigFilePath = logConfigFilePath;
            this.relativeLogFilePath= relativeLogFilePath;
            // Both paths must be stored before this call: initialize() builds the file output
            // channel from relativeLogFilePath and loads the configuration from logConfigFilePath.
            initialize();
        }
        
    /** 
     * @see com.belrito.xsp.logging.LogQueue#enqueue(com.belrito.xsp.logging.Message)
     */
    @Override
    public synchronized void enqueue( Message m )
    {
        // Messages enqueued while the logging thread is not running are dropped silently, not
        // buffered.
        if( isQueueStarted() )
        {
            // The thread-name flag is fixed on each message when it is queued, so a later
            // configuration change does not affect messages already waiting.
            m.setShowThreadName( showThreadName );
            
            // Determine if there is room to queue the message.
            int diff = queueSizeLimit - msgQueue.size();
            // A diff of zero or less means full; e.g. with the limit at 50000 and 50000 queued,
            // diff is 0. If a reload lowers the limit below the current size, each enqueue removes
            // one and adds one, so the size stays where it was.
            if(diff > 0)
            {
                // There is room in the queue, so  queue the message.
                msgQueue.offer( m );
                // Wakes the logging thread if it is waiting in pop().
                notify();
            }
            else
            {
                // Raise an Alarm at here.
                raiseQueueFullAlarm();
                
                // There is no room to queue it, so remove the front of the
                // queue which is the oldest message and queue the new message.
                msgQueue.poll(); // NOTE: LinkedList::remove() would do the same thing
                // The oldest message is discarded so the queue keeps the newest ones and its size
                // stays the same.
                msgQueue.offer( m );
                notify();
            }
        }
    }
    
    /**
     * Thread which outputs the logs from queue
     */
    @Override
    public void run()
    {
        // The outer loop restarts draining after any unexpected exception; only a null from pop()
        // ends the thread.
        while(true)
        {
            try
            {
                while(true)
                {
                    // The alarm check below runs after each removal, so it sees the size with this
                    // message already taken.
                    Message m = pop();
                    //
                    // Clear the queue full alarm if applicable
                    //
                    updateQueueFullAlarm();
                    
                    if(m == null)
                    {
                        // Clearing the reference lets startQueue create a new thread if logging is
                        // enabled again.
                        logQueueThread = null;
                        return;
                    }

                    //
                    // Output the log message
                    //
                    try
                    {
                        deliverMessage(m);
                    }
                    catch(IOException ioe)
                    {
                        // The failed message is not retried; the thread pauses 5000 ms while
                        // producers keep filling the queue, which may raise the queue full alarm.
                        Thread.sleep( WAIT_TIME_ON_ERROR );
                    }                
                }
            }
            catch(Exception e)
            {
                System.err.print("Error in logging thread: ");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Load the configuration from the log config file
     */
    private void loadConfig ()
    {
        // Load errors go to stderr and are swallowed, so construction and the periodic reload keep
        // going with whatever settings were already applied.
        try
        {
            LoggingConfigLoader loader = new LoggingConfigLoader();
            // This object is passed as the LogManagerConfigurator that receives the loaded
            // settings.
            loader.loadConfig( this, new File(logConfigFilePath) );
        }
        catch(Exception e)
        {
            System.err.println("Error while loading logging config:");
            e.printStackTrace(System.err);
        }
    }

    /**
     * Register an input channel to be used for logging
     * 
     * @param inputChannel Input channel to register
     */
    private void registerInputChannel(InputChannel inputChannel)
    {
        synchronized (inputChannels)
        {
            // A channel registered under an existing name replaces the earlier one.
            inputChannels.put(inputChannel.getName(), inputChannel);
        }
    }
    
    /**
     * Register an output channel to be used for logging
     * 
     * @param outputChannel Output channel to register
     */
    private void registerOutputChannel(OutputChannel outputChannel)
    {
        synchronized(outputChannels) {
            outputChannels.add(outputChannel);
        }
    }
    
    /**
     * Pop a message from the queue.
     * This method will block until one is available.
     * If a null message is returned, the logging thread will stop.
     *  
     * @return Next message in the queue
     */
    private synchronized Message pop()
    {
        // The stop request and exiting flag are examined only while the queue is empty, so
        // messages already queued are returned first.
        while( msgQueue.isEmpty() )
        {
            //
            // Check if the thread should stop, then wait until notified
            //
            try
            {
                if( logQueueThreadStopRequest )
                {
                    // The request is consumed here. When disabled by configuration, the thread
                    // ends; when exiting, it ends only once the queue is empty.
                    logQueueThreadStopRequest = false;
                    if(!exiting)
                    {
                        msgQueue.clear();
                        return null;
                    }
                }
                if( exiting && (msgQueue.size() == 0) )
                    return null;
                this.wait();
            }
            catch(InterruptedException ie)
            {
            }
        }

        return msgQueue.poll(); // NOTE: same as LinkedList::remove()        
    }
    
    /**
     * Deliver a message to all output channels
     * 
     * @param m Message to deliver
     */
    private void deliverMessage(Message m) throws IOException
    {
        //
        // Write to every enabled channel; flush when the queue has drained
        //
        int i = 0;
        // The channel count is read once per message.
        int numChannels = outputChannels.size();
        while( i < numChannels )
        {
            OutputChannel oc = outputChannels.get( i );
            // The channel's monitor is held while its enabled flag is checked and the message
            // written.
            synchronized( oc )
            {
                if( oc.enabled )
                {
                   oc.outputMessage(m);
                   // Flushing only when the queue has drained batches writes during bursts.
                   if( msgQueue.isEmpty() )
                       oc.flush();
                }
            }
            i++;
        }
    }

    /**
     * Update  the  queue  full alarm.  Clear it if applicable 
     */
    private void updateQueueFullAlarm()
    {
        //
        // Queue full alarm clear check:
        // 'queueFullAlarmRaised' is true and  'queue size' is less than  the
        // threshold, the Clear this alarm.
        //
        if( queueFullAlarmRaised )
        {
            // If the queue is less full now, we need to clear the alarm.
            float percentFull = ((float)msgQueue.size()/(float)queueSizeLimit);
            // E.g. with a limit of 50000, the alarm clears once fewer than 30000 messages remain
            // (ratio below 0.6).
            if( percentFull < THRESHOLD_TO_CLEAR_QUEUE_FULL_ALARM )
            {
                if ( this.alarmInterface != null )
                    this.alarmInterface.clearQueueFullAlarm( this.logConfigFilePath,  this.queueSizeLimit );
                // The flag is reset even without an alarm interface, so raise and clear stay
                // paired.
                queueFullAlarmRaised = false;
            }
        }
    }

    /**
     * Raise the queue full alarm
     */
    private void raiseQueueFullAlarm()
    {
        // Raised at most once until updateQueueFullAlarm clears it.
        if( !queueFullAlarmRaised )
        {
            //
            // Indicate a "log queue full" alarm has occurred.
            // It is raised only once until it gets cleared again.
            //
            this.queueFullAlarmRaised = true;
            if(this.alarmInterface != null)
                this.alarmInterface.raiseQueueFullAlarm( this.logConfigFilePath, this.queueSizeLimit );
        }
    }
    
    /**
     * Checks the config file for loading updates so updates can occur while the
     * service is running.
     */
    public class LogFileMonitor extends TimerTask
    {
        private long timeStamp;
        private File  file;

        /**
         * Constructor
         *
         * @param file File to monitor
         */
        public LogFileMonitor( File  file )
        {
            this.file = file;
            // Taking the timestamp here means the first timer run reloads only if the file changed
            // after construction.
            timeStamp = file.lastModified();
        }

        /**
         * Run method executed when the timer pops
         */
        @Override
        final public void run()
        {
            long timeStamp = file.lastModified();

            // Any change counts, including an older time or 0L, which File.lastModified returns
            // when the file is missing.
            if ( this.timeStamp != timeStamp )
            {
                this.timeStamp = timeStamp;
                loadConfig();
            }
        }
    }
    /**
     * Thread that drains the queue; null before it is started and after it ends.
     */
    private Thread logQueueThread = null;

    /** Timer that periodically checks the configuration file */
    private Timer configReloadTimer = null;
    
    /** Set to true to stop the logging thread */
    private boolean logQueueThreadStopRequest = false;
    
    /** Priority to run the logging queue thread */
    private int queuePriority = DEFAULT_QUEUE_PRIORITY;
    
    /** Limit for the queue size.  Messages will be discarded after limit is reached */
    private int queueSizeLimit        = DEFAULT_QUEUE_SIZE_LIMIT;

    /** Path to the configuration file */
    private String logConfigFilePath;
    
    /** Relative path as specified by the application deployment. */
    private String  relativeLogFilePath;

    /** Map of channel names to input channel objects */
    private HashMap<String, InputChannel> inputChannels;    
    
    /** Vector of registered output channels */
    private Vector<OutputChannel> outputChannels;

    /** Logging channel for the logging subsystem */
    private InputChannel bwCommMgrInputChannel;

    /** Boolean flag for enabling the queue and the logging thread */
    private boolean enabled = false;

    /** Default severity for input channels */
    private short defaultSeverity         = DEFAULT_SEVERITY;

    /** Boolean flag for managing the shutdown / exit process */
    private boolean exiting                = false;

    /** Boolean flag for whether thread name should be logged with each message */
    private boolean showThreadName         = false;          

    /** Boolean flag to indicate whether a Queue Full Alarm has been raised */
    private boolean queueFullAlarmRaised   = false;          

    /** Interface object to log an alarm when exceptional conditions occur */
    private LogAlarmInterface alarmInterface = null;
    
    /** Queue of outgoing messages */
    private Queue<Message> msgQueue;
    
    @Override
    public InputChannel getInputChannel(String name)
    {
        InputChannel inputChannel;
        boolean created = false;

        synchronized(inputChannels)
        {
            inputChannel = inputChannels.get(name);
            // An unknown name gets a default InputChannel on first use, with a single warning;
            // later lookups return the same instance.
            if(inputChannel == null)
            {
                inputChannel = new InputChannel(name, this);

                inputChannels.put(name, inputChannel);
                created = true;
            }
        }

        if(created)
        {
            // Log a warning that this channel was used automatically by
            // the system but was not configured.
            bwCommMgrInputChannel.warn(
                "Channel '"+name+"' used by application but was not configured in "+this.logConfigFilePath);
        }
        
        return inputChannel;
    }
    
    /* Find a registered output channel by its name. */
    public OutputChannel getOutputChannel(String name)
    {
        synchronized(outputChannels)
        {
            // Holding the vector's lock keeps registrations out while iterating.
            Iterator<OutputChannel> i = outputChannels.iterator(); // Must be in synchronized
            while(i.hasNext())
            {
                OutputChannel oc = i.next();
                // The first channel with a matching name wins; null is returned when none matches.
                if(oc.getName().equals(name))
                    return oc;
            }
        }
        
        return null;
    }
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }
    @Override
    public short getDefaultSeverity()
    {
        return defaultSeverity;
    }
    
    /**
     * Set the general configuration for the log manager.
     * 
     * @see com.belrito.xsp.logging.configloader.LogManagerConfigurator#setGeneralSettings(boolean, java.lang.String, int, int, boolean)
     */
    @Override
    synchronized public void setGeneralSettings(
            boolean     enabled, 
            String      defaultSeverityStr, 
            int         priority, 
            int queueSize, 
            boolean     showThreadName)
    {

        // Update general global settings
        setDefaultSeverity(defaultSeverityStr);
        // The call above resets every registered input channel to the new default, so per-channel
        // severities must be applied after this method.
        setQueuePriority(priority);
        setQueueSizeLimit(queueSize)        ;
        // The flag is set before the start/stop decision below, which reads the argument.
        setEnabled(enabled) ;
        setShowThreadName(showThreadName);
        
        // Start the logging queue if enabled
        if(enabled && !isQueueStarted())
            startQueue();

        // Stop the logging queue if currently enabled but not allowed
        if(!enabled && isQueueStarted())
            stopQueue();
    }
    /**
     * Set a property of an input channel.
     * 
     * @see com.belrito.xsp.logging.configloader.LogManagerConfigurator#setInputChannelConfig(java.lang.String, java.lang.String, boolean, java.lang.String, java.util.Collection)
     */
    @Override
    synchronized public void setInputChannelConfig(
            String name, 
            String className, 
            boolean enabled, 
            String severityStr, 
            Collection<LogManagerConfigurator.Category> categories)
    {
        short severity;
        InputChannel inputChannel;
        Class<?> aClass;
        Class<? extends InputChannel> inputChannelClass;

        // A missing or empty class name falls back to the base InputChannel.
        if((className == null) || (className.length()==0))
            className = InputChannel.class.getName();

        synchronized(inputChannels)
        {
            inputChannel = inputChannels.get(name);
            
            if(inputChannel == null)
            {
                try 
                {
                    // The class must extend InputChannel and declare a (String, LogQueue)
                    // constructor; otherwise a warning is logged and no settings are applied.
                    aClass = Class.forName(className);

                    inputChannelClass = aClass.asSubclass(InputChannel.class);
                    Constructor<? extends InputChannel> constructor = inputChannelClass.getDeclaredConstructor(new Class[]{String.class, LogQueue.class});
                    inputChannel = constructor.newInstance(
                        new Object[]{name, this} );
                    
                    inputChannels.put(name, inputChannel);
                }
                catch(Exception e)
                {
                    bwCommMgrInputChannel.warn(
                        "Failed to instantiate input channel "+name+" ("+className+")");
                    bwCommMgrInputChannel.warn(e);
                    return;
                }
            }
            else if(!inputChannel.getClass().getName().equals(className))
            {
                // An existing instance of another class is kept; only this message is logged.
                bwCommMgrInputChannel.info(
                    "Type of input channel "+name+" ("+className+") as specified in the configuration does not match the type of existing instance ("+inputChannel.getClass().getName()+". This change will only take effect after restart.");
            }
        }
        
        // An unrecognised name converts to 5, not MIN_SEVERITY, so it is not replaced by the
        // default below.
        if((severityStr==null) || (severityStr.trim().length()==0))
        {
            severity = Severity.MIN_SEVERITY;
        }
        else
        {
            severity = Severity.convertSeverity(severityStr);
        }
        // A blank severity arrives here as -1 and takes the manager default, 2 unless configured
        // otherwise.
        if(severity == Severity.MIN_SEVERITY)
            severity = defaultSeverity;
            
        inputChannel.setConfiguration(enabled, severity, categories);
    }

    /**
     * Set a property of an output channel.
     * 
     * @see com.belrito.xsp.logging.configloader.LogManagerConfigurator#setOutputChannelConfig(java.lang.String, boolean, java.util.Map)
     */
    @Override
    synchronized public void setOutputChannelConfig(
            String name, 
            boolean enabled, 
            Map<OutputChannelProperties, String> properties)
    {
        OutputChannel outputChannel;

        synchronized(outputChannels)
        {
            // getOutputChannel takes the same vector lock again; Java monitors are reentrant.
            // Output channels are only registered in initialize, so configuration can adjust but
            // never add one.
            outputChannel = getOutputChannel(name);
            if(outputChannel == null)
            {
                bwCommMgrInputChannel.warn(
                    "Unknown output channel " + name);
                return;
            }
        }

        outputChannel.setConfiguration(enabled, properties);
    }
    
    /**
     * Set the alarm interface used by the log manager
     * 
     * @see com.belrito.xsp.logging.LogManager#setAlarmInterface(com.belrito.xsp.logging.LogAlarmInterface)
     */    
    @Override
    public void setAlarmInterface( LogAlarmInterface alarmInterface )
    {
        this.alarmInterface = alarmInterface;
    }

    /** 
     * Set the logging enabled / disabled flag
     * @param enabled New value of the enabled / disabled flag
     */    
    private void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }
    
    /**
     * Set the priority of the queue thread
     * @param priority Priority value (1-5)
     */
    private void setQueuePriority(int priority)
    {
        // Values outside 1 to 5 are ignored and the previous priority is kept.
        if ( priority >= 1 && priority <= 5 )
        {
            queuePriority = priority;

            // If the queue is already running, set the thread priority right away.
            if ( isQueueStarted() )
                logQueueThread.setPriority ( priority );
        }
    }

    /**
     * Set the maximum allowed size of the queue
     * @param queueSizeLimit Limit on the queue size
     */
    private void setQueueSizeLimit(int queueSizeLimit)
    {
        // Non-positive limits are ignored
        if(queueSizeLimit > 0)
            this.queueSizeLimit = queueSizeLimit;
    }
    
    /**
     * Set the default severity.
     * @param severityStr
     */
    private void setDefaultSeverity(String severityStr)
    {
        // The string must not be null. Every existing input channel is set to this default,
        // overwriting its individual severity.
        defaultSeverity = Severity.convertSeverity(severityStr);

        synchronized( inputChannels )
        {
            Iterator<InputChannel> i = inputChannels.values().iterator(); // Must be synchronized
            while( i.hasNext() )
            {
                InputChannel inputChannel = i.next();
                inputChannel.setSeverity( defaultSeverity );
            }
        }
    }
    
    /**
     * Set whether to show the thread name in the log
     * @param showThreadName
     */
    private void setShowThreadName(boolean showThreadName)
    {
        this.showThreadName = showThreadName;
    }

    /**
     * Determine of the queue thread is started 
     * @return True / False
     */
    private boolean isQueueStarted()
    {
        // NEW or TERMINATED counts as not started, so a non-null reference alone is not enough.
        if ( logQueueThread != null )
        {
            Thread.State queueState = logQueueThread.getState();
    
            // If in NEW or TERMINATED state, then it is not started yet.
            if ( !queueState.equals(Thread.State.NEW) &&
                 !queueState.equals(Thread.State.TERMINATED) )
                return true;
        }
    
        return false;
    }

    /**
     * Start the queue thread
     */
    private void startQueue()
    {
        // A new thread is created only when the reference is null, which run() ensures after the
        // thread stops.
        if (logQueueThread == null)
        {
            logQueueThread = new Thread( this, "Log Queue" );
            logQueueThread.setPriority( queuePriority );
            // A daemon thread does not keep the JVM alive.
            logQueueThread.setDaemon( true );
            logQueueThread.start();
            System.out.println("Log Queue->Started Successfully");
        }
    }
    
    /**
     * Stop the queue thread
     */
    synchronized private void stopQueue()
    {
        System.err.println("Log Queue->Shutting Down...");
        // pop() reads this flag under the same monitor.
        logQueueThreadStopRequest = true;
        // The notify only reaches the logging thread if it is waiting in pop().
        this.notify();  // kick the queue removal thread
    }
    
    /**
     * Initialize the log manager
     */
    synchronized private void initialize()
    throws Exception
    {
        enabled = false;
        // The collections are created before any channel is registered or the configuration
        // loaded.
        msgQueue          = new LinkedList<Message>();
        inputChannels     = new HashMap<String, InputChannel>();
        outputChannels    = new Vector<OutputChannel>();
        logQueueThreadStopRequest = false;
        exiting           = false;

        // Register default input channels
        registerInputChannel(new InputChannel(LoggingConstants.GENERIC_INPUT_CHANNEL_NAME, this));

        // This channel must exist before loadConfig and any getInputChannel call, since both log
        // warnings through it.
        bwCommMgrInputChannel = new InputChannel("BWCommunicationManager", this);
        registerInputChannel(bwCommMgrInputChannel);

         // Register default output channels
        registerOutputChannel(new StdoutOutputChannel());
        registerOutputChannel(new FileRotateOutputChannel(this.relativeLogFilePath));

        // Load configuration and start logging
        loadConfig();

        TimerTask   task;

        // The monitor is created after the initial load, so its first run does not reload the same
        // file again.
        task = new LogFileMonitor( new File( this.logConfigFilePath ) );
        boolean IS_DAEMON = true;
        // A daemon timer; the first check runs immediately, then every 5000 ms.
        configReloadTimer = new Timer( true );
        configReloadTimer.schedule( task, new Date(), CONFIG_RELOAD_INTERVAL_MSEC );
    }
    
    /**
     * Shutdown the log manager.
     * 
     * Stops the log thread, then flushes and closes all output channels.
     */
    public void shutdown()
    {
        if ( configReloadTimer != null )
            configReloadTimer.cancel();
        // exiting is set before the stop request so pop() returns remaining messages instead of
        // clearing them.
        exiting = true;
        stopQueue();
        if ( logQueueThread != null )
        {
            try
            {
                // Waits at most 1000 ms; the channels are flushed and closed afterwards even if
                // the thread is still running.
                logQueueThread.join( 1000 );
            }
            catch (InterruptedException e)
            {
            }
        }
        Iterator<OutputChannel> i = outputChannels.iterator();
        while( i.hasNext() )
        {
           // Flush first, then disable via clearConfiguration so deliverMessage skips the channel,
           // then close.
           OutputChannel oc = i.next();
           synchronized( oc )
           {
               oc.flush();
               oc.clearConfiguration();
               oc.close();
           }
        }        
    }
    

    
}
