/*
 * Gives one place to reach an application's shared services: the communication manager,
 * configuration, logger, security manager and channel logger. Each service has a setter, so a
 * context is populated first and queried after. It also offers a key-to-object attribute store and
 * logging shortcuts that go to the console or to the server.
 */
package com.belrito.xsp.app.base;

import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.BwLogger;

public interface IXSPAppContext {
	
	public BwCommunicationMgr getCommunicationManager();
	
	public void setCommunicationManager(BwCommunicationMgr communicationMgr);
	
	public IXSPAppConfiguration getResourceConfiguration();
	
	public void setResourceConfiguration(IXSPAppConfiguration resrcConfiguration);
	
	public BwLogger getLogger();

	public void setLogger(BwLogger bwLogger);	
	
	public IXSPAppSecurityManager getSecurityManager();
	
	public void setSecurityManager(IXSPAppSecurityManager appSecurityManager);

	public void log(BwLogger.Severity sev, String module, String message);
	
	public Object getAttribute(String key);
	
	public void setAttribute(String key, Object attribute);
	
	public String getManifestAttribute(String key);
	
	public void logConsole(String message);
	
	public void logConsole(String module, String message);
	
	public void logConsole(String module, String message, Throwable t);
	
	public void logServer(String module, String message);
	
	public void logServer(String module, String message, Throwable t);
	
	public void setChannelLogger(IChannelLogger channelLogger);
	
	public IChannelLogger getChannelLogger();
	
    public Boolean isLogConfigEnabled();
	
	public Boolean isDevEnvironmentLoggingEnabled();
	
	public String getWebAppCustomDirPath();
	
	public String getAppDisplayName();
	
	public String getAppVersion();
}
