/*
 * Keeps the config agent's effectiveState entry for the Tomcat container in step with the
 * container and with the admin states of the server and the WebContainer application. A singleton
 * built by init() registers a PacketListener for changes to both admin states. When the container
 * reaches Started, and whenever a modifiedEvent arrives, it retrieves both admin states, takes the
 * one later in EffectiveStates order and writes it as the effective state; reaching Stopped writes
 * Stopped instead.
 */
package com.belrito.xsp.platform;

import com.belrito.xsp.config.client.ConfigClient;
import com.belrito.xsp.config.client.ConfigNamespaceContext;
import com.belrito.xsp.io.BcctConnection;
import com.belrito.xsp.io.BcctDefaultConnectionListener;
import com.belrito.xsp.io.BcctPacket;

import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class WebContainerStateManager
{
    public static enum ContainerState
    {
        Starting, Started, Stopping, Stopped
    }

    /**
     * Declaration order matters: computeAdminState compares ordinals, so the later constant wins,
     * e.g. Unlocked against Locked yields Locked.
     */
    public static enum EffectiveStates
    {
        NotAvailable, Unlocking, Unlocked, Locking, Locked,
        ForcedLocking, ForcedLocked, InTrouble, Stopping, Stopped, Dead
    }

    /**
     * Fills %1$s in SET_CONTAINER_EFFECTIVE_STATE, naming the container entry.
     */
    private static String TOMCAT_CONTAINER = "tomcat";
    // Retrieve whether the server is marked as locked or unlocked.
    private static String RETRIEVE_SERVER_ADMIN_STATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <broadworks xmlns=\"http://schema.belrito.com/configAccess\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">  <retrieve>    <xpath>/cfg:broadworks/cfg:runtime/cfg:system/cfg:state/cfg:server/cfg:adminState/text()</xpath>  </retrieve></broadworks>";

    // Retrieve whether the applicaiton (XSP) is marked as locked or unlocked.
    private static String RETRIEVE_APPLICATION_ADMIN_STATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <broadworks xmlns=\"http://schema.belrito.com/configAccess\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">  <retrieve>    <xpath>/cfg:broadworks/cfg:runtime/cfg:system/cfg:state/cfg:applications/cfg:entry[cfg:name='WebContainer']/cfg:adminState/text()</xpath>  </retrieve></broadworks>";

    // This is the format of the setEffectiveState message.
    private static String SET_CONTAINER_EFFECTIVE_STATE = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<broadworks xmlns=\"http://schema.belrito.com/configAccess\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "  <modify>" +
    "    <fragment>" + 
    "      <xpath>" +
    "/cfg:broadworks/cfg:runtime/cfg:system/cfg:state/cfg:containers/cfg:entry[cfg:name='%1$s']" +
    "/cfg:effectiveState" +
    "</xpath>" +
    "      <operation>CONTENT</operation>" + 
    "      <content>%2$s</content>" + 
    "    </fragment>" +
    "  </modify>" +
    "</broadworks>";

    // This is the format of the LISTEN_SERVER_ADMIN_STATE message.
    private static String LISTEN_SERVER_ADMIN_STATE = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<broadworks xmlns=\"http://schema.belrito.com/configAccess\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "  <register>" +
    "    <interest>" +
    "      <xpath>/cfg:broadworks/cfg:runtime/cfg:system/cfg:state/cfg:server/cfg:adminState</xpath>" +
    "      <level>NORMAL" +
    "</level>" +
    "    </interest>" +
    "  </register>" +
    "</broadworks>";

    /**
     * Registers interest in the whole applications subtree rather than only the WebContainer
     * entry.
     */
    private static String LISTEN_APPLICATION_ADMIN_STATE = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<broadworks xmlns=\"http://schema.belrito.com/configAccess\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
    "  <register>" +
    "    <interest>" +
    "      <xpath>/cfg:broadworks/cfg:runtime/cfg:system/cfg:state/cfg:applications</xpath>" +
    "      <level>NORMAL" +
    "</level>" +
    "    </interest>" +
    "  </register>" +
    "</broadworks>";


    private XPath xpath = null;
    private ConfigClient configClient = null;
    private static WebContainerStateManager instance = null;

    /**
     * Unsynchronized; a second call keeps the existing instance.
     */
    public static void init()
    {
        if(instance == null)
        {
            instance = new WebContainerStateManager();            
        }   
    }

    /**
     * Returns null until init() has run.
     */
    public static WebContainerStateManager getInstance()
    {
        return instance;
    }


    /**
     * Needs a non-null ConfigClient, which ServerStateListener checks before calling init(); the
     * namespace context resolves the acc and cfg prefixes in the XPaths used later.
     */
    private WebContainerStateManager()
    {
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new ConfigNamespaceContext());
        configClient = ConfigClient.getConfigClient();
        // Listen to the adminState from the config agent
        Vector<String> listenMsgs = new Vector<String>(10);
        listenMsgs.add(LISTEN_SERVER_ADMIN_STATE);
        listenMsgs.add(LISTEN_APPLICATION_ADMIN_STATE);
        // One listener serves both registrations and does not tell them apart.
        configClient.registerListener(new PacketListener(), listenMsgs);
    }


    /**
     * If either admin state cannot be read or parsed, Started leaves the stored effective state
     * unchanged.
     */
    public void setState(ContainerState newState)
    {
        if (newState.equals(ContainerState.Started)) 
        {
            String adminState = computeAdminState();
            if (adminState != null) {
                setEffectiveState(TOMCAT_CONTAINER, adminState);
            }
        } 
        else
        if (newState.equals(ContainerState.Stopped)) 
        {
            setEffectiveState(TOMCAT_CONTAINER, EffectiveStates.Stopped.name());
        }
    }


    private String computeAdminState()
    {
        String applicationState = getAdminState(RETRIEVE_APPLICATION_ADMIN_STATE);
        String serverState = getAdminState(RETRIEVE_SERVER_ADMIN_STATE);
        String computedState = null;

        if (applicationState  != null && serverState != null) 
        {
            try 
            {
                // valueOf throws on any string that is not exactly a constant name, and the catch
                // then leaves the result null. Example: application Locked (ordinal 4) against
                // server Unlocked (ordinal 2) gives Locked; equal states give the application
                // state.
                if (WebContainerStateManager.EffectiveStates.valueOf(applicationState).
                        compareTo(WebContainerStateManager.EffectiveStates.valueOf(serverState))  < 0) 
                {
                    computedState = serverState;
                } 
                else 
                {
                    computedState = applicationState;
                }
            } 
            catch (Exception e) 
            {
                System.out.println("Error converting applicationState: " + applicationState + " or serverState: " + serverState);
            }
        }
        return computedState;
    }


    private String getAdminState(String type)
    {
        String adminState = null;
        try
        {
            Document recvMsg = configClient.send(type);
            if (recvMsg != null) 
            {
                // Evaluating as STRING yields the text of the first matching content node of a
                // retrieveResponse.
                adminState = (String) xpath.evaluate(
                        "/acc:broadworks/acc:retrieveResponse/acc:fragment/acc:content", recvMsg,
                        XPathConstants.STRING);
            }
            else 
            {
                System.out.println("No response from config agent");
            }
        }
        catch (Exception e)
        {
            System.out.println("Error while getting the admin state :" + e.getMessage());
        }
        return adminState;
    }


    private void setEffectiveState(String containerName, String state)
    {
        // Positional arguments put the container name in the xpath predicate and the state in the
        // content element.
        String sendMsg = String.format(SET_CONTAINER_EFFECTIVE_STATE, containerName, state);
        // The reply is not examined.
        configClient.send(sendMsg);
    }


    /**
     * Non-static so it can use the enclosing instance's configClient, xpath and computeAdminState.
     */
    class PacketListener extends BcctDefaultConnectionListener
    {
        @Override
        public void packetReceived(BcctConnection connection, BcctPacket packet)
        {
           try
           {
               Document msg = configClient.parseBcctPacket(packet.getPayload());
               if (msg != null)
               {
                   // Only modifiedEvent messages trigger a recomputation; other packets are parsed
                   // and dropped.
                   if (xpath.evaluate("/acc:broadworks/acc:modifiedEvent", msg, XPathConstants.NODE) != null) 
                   {
                       String adminState = computeAdminState();
                       if (adminState != null) 
                       {
                           setEffectiveState(TOMCAT_CONTAINER, adminState);
                       }
                   }
               }
           }
           catch (Exception e)
           {
               // Exceptions are logged here and do not leave the listener callback.
               System.out.println("Error while processing received packet :" + e.getMessage());
           }

        }

    }
}
