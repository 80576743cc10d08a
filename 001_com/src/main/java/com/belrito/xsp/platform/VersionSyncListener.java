/*
 * On before_start, launches a daemon thread that reports this host's server version to a
 * name-server cluster every 20 minutes. The version is read once, when the daemon is built. In NS
 * integration mode each round resolves the configured cluster address to all of its servers and
 * sends an UpdateServerVersionRequest to each in turn until one answers without error.
 */
package com.belrito.xsp.platform;

import com.belrito.xsp.Configuration;
import com.belrito.xsp.locapi.UpdateServerVersionRequest;
import com.belrito.xsp.locapi.UpdateServerVersionResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class VersionSyncListener implements LifecycleListener
{
    public void lifecycleEvent(LifecycleEvent event)
    {
        String type = event.getType();
        
        if ("before_start".equalsIgnoreCase(type))
        {
            // The daemon is constructed here on the lifecycle thread, so the file read and local
            // host lookup finish before the thread starts.
            Thread syncThread = new Thread(new VersionSyncDaemon());
            
            syncThread.setName(this.getClass().getSimpleName() + "Thread");
            // Daemon status lets the JVM exit even though run() never returns.
            syncThread.setDaemon(true);
            syncThread.start();
        }
    }
    
    private class VersionSyncDaemon implements Runnable
    {
        private String VERSION_PROPERTY = "$bw_version";
        private long   SYNC_INTERVAL = 20L * 60L * 1000L;   //20 minutes

        private Configuration config = new Configuration();
        private String version = null;
        private InetAddress xspAddress;
        
        public VersionSyncDaemon()
        {
            FileInputStream bwInfoStream;
            try 
            {
                // Any IOException here, from this lookup or the file read, leaves version null, so
                // run() skips every sync round but keeps sleeping and looping.
                xspAddress = InetAddress.getLocalHost();
                bwInfoStream = new FileInputStream("/usr/local/broadworks/.bwInfo.conf");
                Properties pathProperties = new Properties();
                pathProperties.load(bwInfoStream);
                bwInfoStream.close();
                version = pathProperties.getProperty(VERSION_PROPERTY);
            } 
            catch (IOException e) 
            {
                System.out.println("Failed to read server version: " + e.getMessage());
            }
            return;
        }
            
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    if (version != null)
                    {
                        String mode = config.getOption("bwIntegration.mode");
                        // Only NS mode triggers a sync, and the option must equal the enum
                        // constant's toString() exactly.
                        if ( mode != null && mode.equals(Configuration.IntegrationMode.NS.toString()))
                        {
                            String nsAddress = config.getOption("bwIntegration.seed.nsClusterAddress");
                            InetAddress nsClusterAddress = null;
                            if (nsAddress != null)
                                nsClusterAddress = InetAddress.getByName(nsAddress);
                            if (nsClusterAddress != null)
                            {
                                // Expands the cluster host name to every address it resolves to.
                                InetAddress[] nsServers = InetAddress.getAllByName(nsClusterAddress.getHostName());
                                for (int i=0; i<nsServers.length; i++)
                                {
                                    try
                                    {
                                        // Port 80 is used for every server. One reply without
                                        // error ends the round; an error reply or an exception
                                        // moves on to the next server.
                                        UpdateServerVersionRequest updateServerVersion = new UpdateServerVersionRequest(nsServers[i], 80, xspAddress.getHostName(), version);
                                        UpdateServerVersionResponse resp = updateServerVersion.sendWaitReply();
                                        if (resp != null && resp.isError() == false)
                                            break;
                                    }
                                    catch (Exception e) 
                                    {
                                        System.out.println("Synchronizing the version failed for server " + nsServers[i] + ": " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } 
                catch (Exception e)
                {
                    // Failures outside the per-server loop, such as name resolution, end only this
                    // round.
                    System.out.println("Synchronizing the version failed with: " + e.getMessage());
                }
                
                try
                {
                    // Interruption is swallowed, so the loop goes on regardless.
                    Thread.sleep(SYNC_INTERVAL);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
   }
}
