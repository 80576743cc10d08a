package com.belrito.xsp;

import com.belrito.xsp.logging.LogManagerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implement low-impact internal logging mechanism for xsp_utils objects 
 *   to logging using the XSP logging mechanism. 
 */
class BwInternalLogger implements BwLogger, Runnable {
  
  private BlockingQueue<String> logQueue = new LinkedBlockingQueue<String>();
  private BwLogger externalLogger = null;
  private Severity allowed = Severity.ERROR;
  public String newline = System.getProperty("line.separator","\n");
  

  /**
   * Constructor with the initial logging severity.
   * @param initial Initial logging severity.
   */
  public BwInternalLogger(Severity initial) {
    if ( LogManagerFactory.isLoggingAvailable() ) {
      this.externalLogger = new InputChannelLogger();
    }
    this.allowed = initial;

    Thread logThread;
    logThread= new Thread(this, this.getClass().getName() + ":logThread");
    logThread.setDaemon(true);
    logThread.start();
  }

  
  /**
   * Forward the entry to the external logger (if any) and, if the severity
   *   is allowed, enqueue a formatted entry for the logging thread.
   */
  public void log(
      Severity severity,
      String id, 
      String event) {

    if ( this.externalLogger != null ) {
      this.externalLogger.log(severity, id, event);
    }
    
  	if ( severity.compareTo(this.allowed) <= 0 ) {
	    long timestamp = System.currentTimeMillis();
	    StringBuilder timeBuff = new StringBuilder(16);
	    timeBuff.append(timestamp / 1000);
	    timeBuff.append('.');
	    String digits = Long.toString(timestamp % 1000);
	    String clamped = "000".substring(digits.length());
	    timeBuff.append(clamped);
	    timeBuff.append(digits);
	    String threadName = Thread.currentThread().getName();
	  
	    this.logQueue.offer(new StringBuilder("<BwLog time=\"").
	        append(timeBuff.toString()).
	        append("\" severity=\"").
	        append(severity).
	        append("\" component=\"").
	        append(id).
	        append("\" thread=\"").
	        append(threadName).
	        append("\">").
	        append(event).
	        append("</BwLog>").toString()
	    );
  	}
	    
  }

  
  public Severity getLogLevel() {
    if ( this.externalLogger != null && this.externalLogger.getLogLevel() != null ) {
      return ( this.allowed.compareTo(this.externalLogger.getLogLevel()) >= 0 ? 
        this.allowed : 
        this.externalLogger.getLogLevel()
        );
    }
    else {
      return this.allowed;
    }
  }

  public void setLogLevel(Severity newSeverity) {
    this.allowed = newSeverity;
  }

  public void setExternalLogger(BwLogger logger) {
    this.externalLogger = logger;
  }

  /**
   * Helper method to determine if information logging is enabled.
   * @return true if information logging is enabled
   */
  public boolean isInfo() {
    if ( this.getLogLevel().compareTo(Severity.INFO) >= 0 )
      return true;
    else
      return false;
  }

  
  /**
   * Helper method to determine if debug logging is enabled.
   * @return true if debug logging is enabled
   */
  public boolean isDebug() {
    if ( this.getLogLevel().compareTo(Severity.DEBUG) >= 0 )
      return true;
    else
      return false;
  }

  
  /**
   * Helper method to determine if trace logging is enabled.
   * @return true if trace logging is enabled
   */
  public boolean isTrace() {
    if ( this.getLogLevel().compareTo(Severity.TRACE) >= 0 )
      return true;
    else
      return false;
  }


  /**
   * Main method of the logging thread - take enqueued log items from
   *   the queue and write them to stdout.
   */
  public void run() {
    String log = null;
    while (true) {
      try {
        log = this.logQueue.take();
        System.out.println( log );
      }
      catch (InterruptedException ie) {
      }
    }
  }


}
