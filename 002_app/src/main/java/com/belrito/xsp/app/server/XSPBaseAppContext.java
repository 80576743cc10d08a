/*
 * Holds an application's shared services (communication manager, configuration, BwLogger, channel
 * logger, security manager) as servlet context attributes, so every object built on the same
 * context sees the same instances; only the manifest attributes live in a field of this object.
 * Each getter returns null until the matching setter has run. log() routes a message by
 * configuration: to the channel logger when dev-environment logging is off and the logConfig
 * attribute is TRUE, and otherwise to the BwLogger. The logConsole methods write only when
 * developer logging is configured, while logServer always writes, to the servlet log or to
 * standard output once the context is cleared.
 */
package com.belrito.xsp.app.server;

import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.BwLogger;
import com.belrito.xsp.app.base.IChannelLogger;
import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.base.IXSPAppContext;
import com.belrito.xsp.app.base.IXSPAppSecurityManager;

import java.io.File;
import java.util.Date;
import java.util.jar.Attributes;

import javax.servlet.ServletContext;

public class XSPBaseAppContext implements IXSPAppContext
{	
    /**
     * Backing store for nearly all state; it is set by the constructor, replaced by
     * setServletContext and cleared by close(), after which every attribute getter and setter
     * throws NullPointerException.
     */
    ServletContext servletContext = null;
    /**
     * Null until setManifestAttributes runs, and getManifestAttribute then returns null for every
     * name.
     */
    Attributes manifestAttributes = null;

    public XSPBaseAppContext(ServletContext context)
    {
        servletContext = context;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    public void setServletContext(ServletContext context)
    {
        servletContext = context;
    }

    public void setCommunicationManager(BwCommunicationMgr communicationManager)
    {
        servletContext.setAttribute("com.belrito.xsp.BwCommunicationMgr", communicationManager);
    }

    public BwCommunicationMgr getCommunicationManager()
    {
        BwCommunicationMgr bwComm =
            (BwCommunicationMgr) servletContext.getAttribute("com.belrito.xsp.BwCommunicationMgr");
        return bwComm;
    }

    public void setResourceConfiguration(IXSPAppConfiguration appConfig)
    {
        // This key must match whatever other code reads the configuration from the context;
        // getResourceConfiguration uses the same string.
        servletContext.setAttribute("XSPAppConfigurtion", appConfig);
    }

    public IXSPAppConfiguration getResourceConfiguration()
    {
        IXSPAppConfiguration appConfig =
            (IXSPAppConfiguration) servletContext.getAttribute("XSPAppConfigurtion");
        return appConfig;
    }

    public void setLogger(BwLogger logger)
    {
        servletContext.setAttribute("XSPAppLogger", logger);
    }

    public BwLogger getLogger()
    {
        return (BwLogger) servletContext.getAttribute("XSPAppLogger");
    }

    public IXSPAppSecurityManager getSecurityManager()
    {
        return (IXSPAppSecurityManager) servletContext.getAttribute("XSPAppSecurityManager");
    }

    public void setSecurityManager(IXSPAppSecurityManager securityManager)
    {
        servletContext.setAttribute("XSPAppSecurityManager", securityManager);
    }

    public void log(BwLogger.Severity severity, String header, String msg)
    {   
        // Boolean.TRUE.equals treats an unset logConfig attribute (null) as false, so until it is
        // set every message takes the BwLogger branch. Example: dev-environment flag false and
        // logConfig TRUE selects the channel logger; any other combination selects the BwLogger.
        if (!isDevEnvironmentLoggingEnabled() && Boolean.TRUE.equals(isLogConfigEnabled())) {
            IChannelLogger channelLogger = getChannelLogger();
            if (channelLogger != null) {
                // The channel name is null if defaultApplicationChannel is unset; header and
                // message are joined as "header:msg".
                String channelName = (String) getAttribute("defaultApplicationChannel");
                String messageLog = header + ":" + msg;
                // TRACE and DEBUG go to field and dev debug, INFO to info, WARN to notice, and
                // both ERROR and FATAL to warn.
                switch(severity) {
                case TRACE:
                    channelLogger.logFieldDebug(channelName, messageLog);
                    break;
                case DEBUG:
                    channelLogger.logDevDebug(channelName, messageLog);
                    break;
                case INFO:
                    channelLogger.logInfo(channelName, messageLog);
                    break;
                case WARN:
                    channelLogger.logNotice(channelName, messageLog);
                    break;
                case ERROR:
                    channelLogger.logWarn(channelName, messageLog);
                    break;
                case FATAL:
                    channelLogger.logWarn(channelName, messageLog);
                    break;
                default:
                    break;
                }   
            }
            else {
                // Channel logger not set yet: fall back to standard output
                String appName = (String) getAttribute("webAppDisplayName");
                System.out.println("Channel Logging not yet initialized for application---> " + appName);
                // Fallback line format: "logging for app-->name|SEVERITY |header::msg".
                StringBuffer buffer = new StringBuffer();
                buffer.append("logging for app-->").append(appName).append("|")
                .append(severity).append(" |")
                .append(header).append("::")
                .append(msg).append("\n");
                System.out.println(buffer.toString());
            }
        }
        else {
            // With no BwLogger set the message is discarded.
            BwLogger logger = getLogger();
            if (logger != null)
                logger.log(severity, header, msg);
        }
    }

    public Object getAttribute(String name)
    {
        return servletContext.getAttribute(name);
    }

    public String getAppDisplayName()
    {
        // Requires the webAppDisplayName attribute, as getAppVersion requires webAppVersion;
        // toString on a missing attribute throws NullPointerException.
        return getAttribute("webAppDisplayName").toString();
    }
    
    public String getAppVersion()
    {

        return getAttribute("webAppVersion").toString();
    }

    public String getWebAppCustomDirPath()
    {
         // Builds an absolute path with a trailing separator, e.g. name "app" and version "1.0" on
         // Unix give "/var/broadworks/webapps/conf/app_1.0/".
         final char SEP = File.separatorChar;
         return SEP+"var"+SEP+"broadworks"+SEP+"webapps"+SEP+"conf"+SEP+this.getAppDisplayName()+'_' + this.getAppVersion() +SEP;
    }

    public void setAttribute(String name, Object obj)
    {
        servletContext.setAttribute(name, obj);
    }

    public void close()
    {
        // After this, getServletContext returns null and logServer prints to standard output.
        servletContext = null;
    }


    public String getManifestAttribute(String name)
    {
       String val = null;
       if(manifestAttributes != null)
          val = manifestAttributes.getValue(name);
       return val;
    }


    public void setManifestAttributes(Attributes manifestAttributes)
    {
       this.manifestAttributes = manifestAttributes;
    }
    
    

    @Override
    public void logConsole(String tag, String message)
    {	
    	// The gate reads the resource configuration through servletContext, so the context must
    	// still be set. Output looks like "<date>::tag:message".
    	if(isDeveloperLogEnabled()){
    		 message = new Date(System.currentTimeMillis())+"::"+tag+":"+message;
    	        if (servletContext != null)
    	        {
    	            servletContext.log(message);
    	        }
    	        else
    	        {
    	            System.out.println(message);
    	        }	
    	}
        
    }
    

	@Override
	public void logConsole(String tag, String message, Throwable th) {
		if(isDeveloperLogEnabled()){
			 // The throwable contributes only its message, in brackets, e.g.
			 // "<date>::tag:msg[boom]"; its stack trace is not written.
			 tag = new Date(System.currentTimeMillis())+"::"+tag+":"+message;
	            if(th != null)
	               tag = tag +"["+th.getMessage()+"]";
	            if (servletContext != null)
	            {
	                servletContext.log(tag);
	            }
	            else
	            {
	                System.out.println(tag);
	            }
		}
       
	}
	
	@Override
	public void logServer(String tag, String message, Throwable throwable)
	{   
	   // Not gated by any flag; with a context, the servlet log also receives the throwable's
	   // stack trace, while without one only the text line is printed.
	   tag = new Date(System.currentTimeMillis())+"::"+tag+":"+message;
	   if (servletContext != null)
	   {
	       servletContext.log(tag,throwable);
	   }
	   else
	   {
	       System.out.println(tag);
	   }
	   
	}

    public void logServer(String tag, String message)
    {	
       tag = new Date(System.currentTimeMillis())+"::"+tag+":"+message;
       if (servletContext != null)
       {
           servletContext.log(tag);
       }
       else
       {
           System.out.println(tag);
       }

    }


    public void logConsole(String message)
    {
        // The tag concatenates the raw attributes, so a missing name or version appears as "null",
        // e.g. "DEBUG-RAW-app_1.0".
        String tag = "DEBUG-RAW-"+getAttribute("webAppDisplayName")+"_"+getAttribute("webAppVersion");
        logConsole(tag,message);
    }
    
	@Override
	public IChannelLogger getChannelLogger() {
		return (IChannelLogger) servletContext.getAttribute("XSPAppChannelLogger");
	}

	@Override
	public void setChannelLogger(IChannelLogger channelLogger) {
		servletContext.setAttribute("XSPAppChannelLogger", channelLogger);		
	}

	@Override
	public Boolean isLogConfigEnabled() {
		// Returns null when logConfig is unset; the cast throws ClassCastException if the
		// attribute holds a non-Boolean.
		return (Boolean) getAttribute("logConfig");
	}
	
	public Boolean isDeveloperLogEnabled(){
		// True only when a configuration exists and the key's value is "true" ignoring case; a
		// missing key yields false.
		return getResourceConfiguration() != null
			&& Boolean.parseBoolean(getResourceConfiguration().getConfiguration("app.developer.log.enabled"));
	}
	
	@Override
	public Boolean isDevEnvironmentLoggingEnabled() {
		// Looks the key up once to check presence and again to parse it; an absent configuration
		// or key gives false, as does any value other than "true" ignoring case.
		if ( ( (getResourceConfiguration() != null) && (getResourceConfiguration().getConfiguration("app.internal.dev.environment.log.enabled") != null)))
		{
			// When enabled, log() goes to the BwLogger instead of the channel logger
			return Boolean.parseBoolean(getResourceConfiguration().getConfiguration("app.internal.dev.environment.log.enabled"));
		}
		return false;
	}
}
