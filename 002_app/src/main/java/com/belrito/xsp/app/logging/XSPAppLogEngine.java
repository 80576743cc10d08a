/*
 * Buffers log messages in memory and writes them to a java.util.logging Logger from one background
 * daemon thread, so callers of enqueue never wait on file output. initialize starts the thread and
 * attaches a rotating file handler; enqueue appends under the object's monitor and calls notify;
 * run repeatedly calls pop, which waits until a message or a shutdown flag arrives, and passes
 * each message to deliverMessage. shutdown sets the flags, waits up to one second for the thread
 * to finish and then closes the file handler. The queue and the flags are shared by both threads
 * through synchronized methods.
 */
package com.belrito.xsp.app.logging;

import java.io.File;
import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The queue engine utility
 *
 */
public class XSPAppLogEngine implements Runnable, XSPAppLogQueue
{
    private LinkedList<XSPAppLogMessage> queue = new LinkedList<XSPAppLogMessage>();
    private Thread                          queueThread;
    private boolean                         shutdownRequested = false;
    private boolean                         queueStarted      = false;
    private boolean                         exitting          = false;
    /**
     * Cap on queued messages; once it is reached, enqueue drops the oldest message to make room
     * for each new one.
     */
    private int                             QUEUE_SIZE_LIMIT  = 50000;
    private Logger                          logger;
    private FileHandler                     logFileHandler;

    public void initialize(String logDirectory, String fileName, Level logLevel,
                    int maxFiles, int maxFileSizeInK)
    {
        // Example: 1000 K gives 1,024,000 bytes per file.
        int maxFileSize = maxFileSizeInK * 1024;
        // Starting the queue sets queueStarted, which is what lets enqueue accept messages at all.
        startQueue();
        // The named logger is shared by name across the JVM; parent handlers are turned off so
        // records reach only the handlers added to it.
        logger = Logger.getLogger("com.belrito.xsi");
        //suppress all handlers to other parents
        logger.setUseParentHandlers(false);
        
        FileHandler fileHandler = null;

        try
        {
            File f = new File(logDirectory);
            if (f.exists() == false)
            {
                f.mkdirs();
            }

            /*
             * Add a trailing slash if not a part of the logDirectory
             */

            String dir = logDirectory.endsWith("/") ||
                            logDirectory.endsWith("\\") ?
                            logDirectory : logDirectory + File.separator;

            // Construct fileHandler object here using logDirectory, fileName,
            // maxfiles and maxFileSizeInK
            fileHandler = new FileHandler(dir + fileName + "%g.txt",
                            maxFileSize, maxFiles, true);
            fileHandler.setFormatter(new XSPAppLogFormatter());
            logger.addHandler(fileHandler);
            logFileHandler = fileHandler;
        }
        catch (Exception e)
        {
            // If directory creation or handler construction throws, only this line is printed and
            // logging goes on without a file handler from this call.
            System.err.println("XSI LogEngine could not add FileHandler");
        }
        logger.setLevel(logLevel);
    }

    public void shutdown()
    {
        // With exitting set, pop drains every message still queued before returning null, instead
        // of discarding them.
        exitting = true; // wind down the queue thread...
        stopQueue();
        // The join is bounded, and the thread is a daemon, so a stuck queue thread cannot hold up
        // shutdown or JVM exit.
        if (queueThread != null)
        {
            try
            {
                // Wait just a second for the thread to exit. If it doesn't
                // we move on
                queueThread.join(1000);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (logFileHandler != null)
        {
            logger.removeHandler(logFileHandler);
            logFileHandler.close();
            logFileHandler = null;
        }
    }

    private synchronized void startQueue()
    {
        // Prevents a second queue thread; pop clears queueStarted once it handles a shutdown
        // request.
        if (queueStarted == false)
        {
            queueThread = new Thread(this, "XSI Log Queue");
            queueThread.setPriority(Thread.NORM_PRIORITY);
            queueThread.setDaemon(true);
            queueThread.start();
            queueStarted = true;
        }
    }

    private synchronized void stopQueue()
    {
        System.err.println("XSI Log Queue->Shutting Down...");
        shutdownRequested = true;
        // Wakes a pop waiting on an empty queue so it sees the flag.
        notify();
    }

	@Override
	public synchronized void enqueue(final XSPAppLogMessage message)
	{
		// Messages are silently discarded before startQueue runs and after pop has handled a
		// shutdown.
		if (queueStarted)
		{
			if (QUEUE_SIZE_LIMIT - this.queue.size() > 0)
			{
				this.queue.addLast(message);
				notify();
			}
			else
			{
				// Example: with 50000 queued, 50000 - 50000 is not above 0, so the oldest message
				// is removed and the size stays 50000.
				this.queue.removeFirst();

				this.queue.addLast(message);

				notify();
			}
		}
	}
    
    /*
     * This is necessary to eliminate log records that wouldn't make it past the
     * logger anyway.
     */

    @Override
    public boolean isLoggable(Level level)
    {
        return logger.isLoggable(level);
    }

    /**
     * Ends only when pop returns null; a failure in one delivery is printed and the loop keeps
     * going.
     */
    @Override
    public void run()
    {

        for (;;)
        {
            try
            {
                XSPAppLogMessage msg = pop();
                if (msg == null)
                {
                    return;
                }
                else
                {
                    deliverMessage(msg);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public XSPAppLogQueue getQueue()
    {
        return this;
    }

	private synchronized XSPAppLogMessage pop()
	{
		// The shutdown flags are only examined while the queue is empty.
		while (this.queue.size() == 0)
		{
			try
			{
				// wait releases the monitor until enqueue or stopQueue calls notify.
				if (!this.shutdownRequested && !this.exitting)
				{
					wait();
				}

				// A shutdown without exitting returns null at once; with exitting set, control
				// falls through to the drain check below.
				if ((this.shutdownRequested))
				{
					this.queueStarted = false;
					this.shutdownRequested = false;
					if (!this.exitting)
					{
						this.queue.clear();

						return null;
					}
				}
				if ((this.exitting) && (this.queue.size() == 0))
				{
					return null;
				}
				
			}
			catch (InterruptedException e)
			{
				// ignore
			}
		}

		XSPAppLogMessage msg = this.queue.removeFirst();

		return msg;
	}

    private void deliverMessage(XSPAppLogMessage msg)
    {
        // The thread name comes from the message, because this record is built on the queue
        // thread, not the caller's.
        XSPLogRecord logRecord = new XSPLogRecord(msg.getLevel(),
                        msg.getMsg(), msg.getThreadName());

        /*
         * Forward the LogRecord to the logger
         */
        logger.log(logRecord);
    }
}
