package com.belrito.xsp.smap.client;

import com.belrito.xsp.io.BcctConnection;
import com.belrito.xsp.io.BcctConstants;
import com.belrito.xsp.io.BcctDefaultConnectionListener;
import com.belrito.xsp.io.BcctPacket;
import com.belrito.xsp.smap.Alarm;
import com.belrito.xsp.smap.Notification;
import com.belrito.xsp.smap.SmapAlarmMessage;
import com.belrito.xsp.smap.SmapEncodingException;
import com.belrito.xsp.smap.SmapIdentificationMessage;
import com.belrito.xsp.smap.SmapMessage;
import com.belrito.xsp.smap.SmapMessageUtility;
import com.belrito.xsp.smap.SmapNotificationMessage;
import com.belrito.xsp.smap.StatRequestMessage;
import com.belrito.xsp.smap.StatResponseMessage;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SmapClient is responsible for the BCCT connection between AS and SnmpAgent.
 *
 * For received requests, the client queries the Controller subsystem for data.
 * For notifications, the client will forward this towards the SnmpAgent.
 *
 */
public class SmapClient extends BcctDefaultConnectionListener
{

    /**
     * Runs on the daemon receive thread. It processes the packets queued by packetReceived and
     * reopens the agent connection whenever it is found down.
     */
    class RxThread implements Runnable {

        @Override
        public void run()
        {
            BcctPacket bcct = null;
            while (rxEnabled) {
                try {
                    // The connection is checked on every pass. Because the poll below waits at
                    // most one period, a dropped connection is noticed within about 30 s.
                    if (!conn.isUp()) {
                        // The connection is closed before it is reopened, so connect() starts from
                        // a closed state.
                        conn.close();
                        if (!connect()) {
                            // After a failed attempt, the thread waits one full period (30 s)
                            // before trying again.
                            Thread.sleep(CONNECTION_CHECK_PERIOD);
                            continue;
                        }
                        System.out.println("Reconnected to SNMPAgent");
                    }
                    // The timed poll brings the loop back at least every 30 s even with no
                    // traffic, so rxEnabled and the connection state are rechecked.
                    bcct = rxQueue.poll(CONNECTION_CHECK_PERIOD, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException x) {
                    // destroy() interrupts this thread. Continuing re-tests rxEnabled, so the loop
                    // ends.
                    continue;
                }
                if (bcct != null) {
                    SmapClient.this.processPacket(bcct);
                }
            }
        }

    }

    /**
     * This value is in milliseconds: 30 * 1000 = 30 s. It is the reconnect sleep, the poll timeout
     * and the value given to registerProtocol.
     */
    private static final int CONNECTION_CHECK_PERIOD = 30 * 1000;
    private static final int AGENT_BCCT_PORT = 3456;

    private volatile boolean rxEnabled = true;
    private Thread rxThread = null;
    private BlockingQueue<BcctPacket> rxQueue = new LinkedBlockingQueue<BcctPacket>();
    private BcctConnection conn = null;

    static private SmapClient smapClient;

    /**
     * Creates the single shared instance on first call. Its constructor opens the connection and
     * starts the receive thread.
     */
    static public synchronized SmapClient getSmapClient() {
        if (smapClient == null) {
            smapClient = new SmapClient();
        }
        return smapClient;
    }

    /**
     * Creates a SmapClient and registers it as a listener for the agent
     * running on the local host. If the agent cannot be reached, the
     * receive thread keeps trying to reconnect.
     */
    protected SmapClient()
    {
        System.out.println("Creating SmapClient");

        conn = new BcctConnection(new InetSocketAddress("127.0.0.1", AGENT_BCCT_PORT));
        conn.setListener(this);
        // The result is ignored because if this fails, the receive thread keeps retrying.
        connect();

        rxEnabled = true;
        rxThread = new Thread(new RxThread(),"SmapClientRxThread");
        // As a daemon, the thread does not keep the JVM alive.
        rxThread.setDaemon(true);
        rxThread.start();
    }

    /**
     * Disconnects from the Agent
     */
    public void destroy()
    {
        // kill the read thread
        rxEnabled = false;
        // The interrupt wakes the thread from poll or sleep, so it sees rxEnabled is false without
        // waiting up to 30 s.
        rxThread.interrupt();
        // If the caller is interrupted while joining, it joins again. destroy() returns only after
        // the receive thread has ended.
        while (true) {
            try {
                rxThread.join();
                break;
            } catch (InterruptedException e) {
                continue;
            }
        }

        // disconnect
        try {
            conn.close();
        } catch (Exception ex) {
            // A close failure is only logged and shutdown continues.
            System.out.println("Failed to close on destroy");
        }

    }

    /**
     * Connection received a packet from the server. For toServer
     * communications this is normally a response, for toClient communications
     * it is normally an event.
     */
    @Override
    public void packetReceived(BcctConnection connection, BcctPacket packet)
    {
        // This runs on the connection's thread and only queues the packet. The queue is unbounded,
        // so offer always accepts it.
        rxQueue.offer(packet);
    }

    /**
     * Sends a notification to the agent.
     */
    public void sendNotification(Notification notif) {

        // wrap in a SMAP notification message, or an alarm message for an Alarm with its state
        SmapNotificationMessage msg = (notif instanceof Alarm) ? new SmapAlarmMessage((Alarm) notif)
                                                               : new SmapNotificationMessage(notif);
        // and send
        try {
            System.out.println("SmapClient.sendNotification:\n" + msg.encode());
            // The protocol value must match the one registered in connect() and checked in
            // processPacket. The message is encoded twice: once for the log and once for sending.
            this.conn.send(BcctConstants.APP_PROTOCOL_ID_SNMP_SMAP,
                           ByteBuffer.wrap(msg.encode().getBytes()),
                           false);
        }
        catch (Exception ex) {
            System.out.println("Failed sending notification");
        }
    }

    /**
     * Connects to the agent
     */
    private boolean connect()
    {
        boolean connected = false;
        if (conn.open()) {
            // If registration fails, the connection is closed so the next check retries from a
            // closed state.
            if (conn.registerProtocol(BcctConstants.APP_PROTOCOL_ID_SNMP_SMAP, CONNECTION_CHECK_PERIOD)) {
                connected = true;
                // Identify ourselves to the SnmpAgent
                SmapIdentificationMessage ident = new SmapIdentificationMessage("BWCommunicationUtility");
                try {
                    // The identification is the first message sent after registration. If it fails
                    // to encode, it is skipped but the connection still counts as connected.
                    conn.send(BcctConstants.APP_PROTOCOL_ID_SNMP_SMAP,
                              ByteBuffer.wrap(ident.encode().getBytes()),
                              false);
                }
                catch (SmapEncodingException x) {
                    // ignored
                }
            }
            else {
                System.out.println("Failed to register Snmp protocols with SNMPAgent");
                conn.close();
            }
        }
        else {
            System.out.println("Failed to open connection to SNMPAgent");
        }
        return connected;
    }


    /**
     * Processes the data contained packet sent from the agent.
     *
     * If it is an SMAP request, the MIB request is processed.
     *
     * Otherwise it is ignored.
     *
     * @param packet
     */
    private void processPacket(BcctPacket packet)
    {
        // Packets with no payload are dropped without logging.
        if (packet.getPayload() == null) {
            return;
        }
        try {
            // check packet protocol
            if (packet.getProtocol() != BcctConstants.APP_PROTOCOL_ID_SNMP_SMAP) {
                // no idea what to do with it
                System.out.println("Unknown protocol");
                return;
            }

            SmapMessage request = null;
            StatResponseMessage response = new StatResponseMessage();
            // This decodes the whole backing array with the platform default charset.
            String msg = new String(packet.getPayload().array());
            System.out.println("Rx from SNMPAgent: \n" + msg);
            request = SmapMessage.decode(msg);
            // Only stat requests get a reply. Any other decoded message is logged and dropped.
            if (request instanceof StatRequestMessage) {
                response = SmapMessageUtility.deliverMessage( ((StatRequestMessage)request).getStatistics() );
                msg = response.encode();
                System.out.println("Tx to SNMPAgent: \n" + msg);
                conn.send(BcctConstants.APP_PROTOCOL_ID_SNMP_SMAP,
                                ByteBuffer.wrap(msg.getBytes()),
                                false);
            }
            else {
                System.out.println("Ignoring message type "+request.getClass().getSimpleName());
            }
        }
        catch (Exception x) {
            System.out.println("Exception processing packet from SNMPAgent: "+x);
            x.printStackTrace();
            return;
        }
    }

}
