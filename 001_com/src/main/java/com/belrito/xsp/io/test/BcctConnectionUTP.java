/*
 * Runs a console test driver for BcctConnection: main queues suite objects, makes sure a
 * PerformanceManager is set up, then drains the queue and calls execute on each suite in turn.
 * Each suite extends UnitTestSuite and reports a failed check by calling fail, which throws, so
 * the first failed check ends that suite and execute prints the reason. Logger is a BwLogger that
 * hands formatted lines to its own daemon thread for printing. The suites build OCI
 * AuthenticationRequest documents as text and send them as raw bytes to a fixed server port.
 */
package com.belrito.xsp.io.test;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.io.BcctConnection;
import com.belrito.xsp.io.BcctConstants;
import com.belrito.xsp.io.BcctPacket;
import com.belrito.xsp.performance.BasePerformanceManager;
import com.belrito.xsp.performance.PerformanceManager;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BcctConnectionUTP
{
    /**
     * Shared FIFO of pending suites, filled by setupBaseTestSequence and emptied by main, so each
     * queued suite runs once, in insertion order.
     */
    private static Queue<UnitTestSuite> tests = new LinkedList<UnitTestSuite>();

    /**
     * Main
     *
     * @param args command line arguments
     */
    public static void main(
            String[] args)
    {

        // The queue must be filled before the drain loop below, which stops as soon as peek finds
        // it empty.
        setupBaseTestSequence();

        // Initialization happens once, before any suite runs; a manager that is already
        // initialized is left in place.
        if (!PerformanceManager.isInitialized())
            PerformanceManager.init(new BasePerformanceManager());

        // The boolean from execute is discarded; results reach the user only through the console
        // lines that execute prints.
        while (tests.peek() != null)
            tests.poll().execute();
    }

    /**
     * Adds BasicUTSuite, then ConnectionSetupUTSuite; because the queue is FIFO, this is also the
     * order in which they run.
     */
    static void setupBaseTestSequence()
    {
        tests.add(new BasicUTSuite());
        tests.add(new ConnectionSetupUTSuite());
    }

    /**
     * Each instance owns one queue and one consumer thread, so callers of log never wait on
     * console output, and the daemon flag keeps the thread from holding the JVM open after main
     * returns.
     */
    static class Logger implements BwLogger, Runnable
    {
        /**
         * Created with no capacity bound, so offer in log does not turn lines away for lack of
         * space.
         */
        private BlockingQueue<String> logQueue = new LinkedBlockingQueue<String>();

        public Logger()
        {
            // The thread starts inside the constructor, so every new Logger adds a thread;
            // ConnectionSetupUTSuite creates 200 of them.
            Thread logThread = new Thread(this, "logThread"); 
            logThread.setDaemon(true);
            logThread.start();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.belrito.xsp.BwLogger#log(com.belrito.xsp.BwLogger.Severity,
         * java.lang.String, java.lang.String)
         */
        public void log(
                Severity logSeverity,
                String component, 
                String logText)
        {
            // Example: component "io" and text "hi" give <BwLog severity="..."
            // component="io">hi</BwLog>, with the severity's string form in the first attribute;
            // the text is inserted as is.
            logQueue.offer(new StringBuilder()
                .append("<BwLog severity=\"")
                .append(logSeverity).append("\" component=\"")
                .append(component).append("\">")
                .append(logText).append("</BwLog>")
                .toString());
        }

        /*
         * (non-Javadoc)
         * @see com.belrito.xsp.BwLogger#getLogLevel()
         */
        public Severity getLogLevel()
        {
            // The same level is returned on every call; nothing in this class changes it.
            return Severity.TRACE;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            String log = null;
            // The loop never exits; it ends only when the JVM does.
            for (;;) {

                // Get the next log
                try { log = logQueue.take(); }
                catch (InterruptedException oo) {}
                
                // Display it
                System.out.println(log);
            }
        }
    }

    /**
     * Connection open/close
     */
    static class BasicUTSuite extends UnitTestSuite
    {
        public BasicUTSuite()
        {
            // This name is what execute prints in its "Executing ..." line.
            super("BasicUTSuite");
        }

        /*
         * (non-Javadoc)
         * @see com.belrito.xsp.io.test.UnitTestSuite#doTest()
         */
        protected void doTest() throws Exception
        {
            // x is reassigned for each connection this suite opens.
            BcctConnection x = null;

            // Test open failure
            x = new BcctConnection(
                    new InetSocketAddress(System.getProperty("bcct.utp.unreachableAddress", "192.168.250.250"), 2220));
            // This open is expected to fail: the address comes from the
            // bcct.utp.unreachableAddress system property, with a built-in default, and a true
            // result from open(5000) fails the suite.
            if (x.open(5000))
                fail("Failed to detect open failure");

            // The second connection goes to the regular server on port 2220 and must open.
            x = new BcctConnection(new InetSocketAddress("bcct-server.example", 2220));
            if (!x.open())
                fail("Failed to open");

            // The same protocol is registered twice on one connection, and both calls must return
            // true for the suite to pass.
            if (!x.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 30000))
                fail("Failed to register protocol");

            if (!x.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 30000))
                fail("Failed to register protocol");

            StringBuilder msg = new StringBuilder();
            String userId = "admin";
            ByteBuffer resp = null;

            // The document wraps a sessionId and an AuthenticationRequest command, both carrying
            // userId "admin"; the closing appends below mirror these openings so that the text is
            // well formed.
            msg.append("<BelritoDocument protocol=\"OCI\" xmlns=\"C\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance")
                .append("\">");
            msg.append("<sessionId xmlns=\"\">").append(userId)
                .append("</sessionId>");
            msg.append("<command xmlns=\"\" xsi:type=\"AuthenticationRequest\">");
            msg.append("<userId xsi:type=\"UserId\">").append(userId)
                .append("</userId>");
            msg.append("</command>");
            msg.append("</BelritoDocument>");

            System.out.println(new StringBuilder().append("Sending:")
                .append(msg.toString()).toString());

            // getBytes uses the platform default charset; sendAndWait returns the reply buffer,
            // and a null result is treated as a failure.
            resp = x.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCI, ByteBuffer
                    .wrap(msg.toString().getBytes()), 30000);
            if (resp == null) {
                // fail always throws, so the connection is closed first; the return that follows
                // fail is never reached.
                x.close();
                fail("Failed to receive response");
                return;
            }
            
            System.out.println(new StringBuilder()
                   .append("Recv:")
                   .append(new String(resp.array()))
                   .toString());

            // Keeps the connection open for ten seconds before closing it.
            Thread.sleep(10000);

            x.close();
        }
    }

    /**
     * Repeats connection setup 100 times for each case, each time on a new connection with its own
     * Logger.
     */
    static class ConnectionSetupUTSuite extends UnitTestSuite
    {
        public ConnectionSetupUTSuite()
        {
            super("ConnectionSetupUTSuite");
        }

        /*
         * (non-Javadoc)
         * @see com.belrito.xsp.io.test.UnitTestSuite#doTest()
         */
        protected void doTest() throws Exception
        {
            BcctConnection x = null;

            // start records the case name, so a failure prints it next to FAILED.
            start("simple open/close utc");
            for (int i = 0; i < 100; i++) {
                x = new BcctConnection(new InetSocketAddress("bcct-server.example", 2220));
                // The logger is attached before open is called.
                x.setLogger(new Logger());
                if (!x.open())
                    fail("Failed to open");
                // Each connection is closed before the next one is created.
                x.close();
            }

            // The second case adds a protocol registration between open and close.
            start("open/register/close utc");
            for (int i = 0; i < 100; i++) {
                x = new BcctConnection(new InetSocketAddress("bcct-server.example", 2220));
                x.setLogger(new Logger());
                if (!x.open())
                    fail("Failed to open");
                if (!x.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 30000))
                    fail("Failed to register protocol");
                x.close();
            }            
        }
    }
    
    /**
     * Checks the listener path: after a send with true as its last argument, at least one
     * packetReceived callback must arrive within five seconds.
     */
    static class AsyncUTSuite extends UnitTestSuite
    {
        class MsgReceiver implements BcctConnection.Listener
        {
            /**
             * Incremented by packetReceived and read by doTest after the sleep.
             */
            public int msgCount = 0;

            /*
             * (non-Javadoc)
             * @see
             * com.belrito.xsp.io.BcctConnection.Listener#allows(com.belrito
             * .xsp.io.BcctConnection, short)
             */
            public byte allows(BcctConnection connection, short protocol)
            {
                // Returns 0 for every connection and protocol.
                return 0;
            }

            /*
             * (non-Javadoc)
             * @see
             * com.belrito.xsp.io.BcctConnection.Listener#protocolRegistered
             * (com.belrito.xsp.io.BcctConnection, short)
             */
            public void protocolRegistered(BcctConnection connection,
                    short protocol)
            {
            }

            /*
             * (non-Javadoc)
             * @see
             * com.belrito.xsp.io.BcctConnection.Listener#packetReceived(com
             * .belrito.xsp.io.BcctConnection,
             * com.belrito.xsp.io.BcctPacket)
             */
            public void packetReceived(BcctConnection connection,
                    BcctPacket packet)
            {
                // Counts every packet the connection delivers, not only replies to the test
                // message.
                msgCount++;
            }

            /*
             * (non-Javadoc)
             * @see
             * com.belrito.xsp.io.BcctConnection.Listener#disconnected(com
             * .belrito.xsp.io.BcctConnection)
             */
            public void disconnected(BcctConnection connection)
            {
            }
        }

        public AsyncUTSuite()
        {
            super("AsyncUTSuite");
        }

        /*
         * (non-Javadoc)
         * @see com.belrito.xsp.io.test.UnitTestSuite#doTest()
         */
        protected void doTest() throws Exception
        {
            // The server address comes from the bcct.utp.serverAddress system property, with a
            // built-in default, on port 2220.
            BcctConnection x = new BcctConnection(new InetSocketAddress(
                    System.getProperty("bcct.utp.serverAddress", "192.168.8.39"), 2220));

            MsgReceiver msgReceiver = new MsgReceiver();
            // The listener is set before open, so callbacks cover the whole session.
            x.setListener(msgReceiver);

            if (!x.open())
                fail("Failed to open");

            if (!x.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 30000))
                fail("Failed to register protocol");

            if (!x.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 30000))
                fail("Failed to register protocol");

            StringBuilder msg = new StringBuilder();
            String userId = "admin";

            msg.append("<BelritoDocument protocol=\"OCI\" xmlns=\"C\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance")
                .append("\">");

            msg.append("<sessionId xmlns=\"\">").append(userId)
                .append("</sessionId>");

            msg.append("<command xmlns=\"\" xsi:type=\"AuthenticationRequest\">");
            msg.append("<userId xsi:type=\"UserId\">").append(userId)
                .append("</userId>");
            msg.append("</command>");
            msg.append("</BelritoDocument>");

            System.out.println(new StringBuilder().append("Sending:")
                .append(msg.toString()).toString());

            // A null result from send fails the suite; any non-null result is otherwise ignored.
            if (x.send(BcctConstants.APP_PROTOCOL_AS_OCI,
                    ByteBuffer.wrap(msg.toString().getBytes()), true) == null)
                fail("Failed to send async message");

            // Fixed five-second wait; a reply that arrives after it still counts as a failure.
            Thread.sleep(5000);

            if (msgReceiver.msgCount == 0)
                fail("Failed to receive async response");

            x.close();
        }
    }

    /**
     * Runs the same exchange over a connection switched to secure mode on port 2320, sending a
     * normal document and then a padded, much larger one.
     */
    static class SecureUTSuite extends UnitTestSuite
    {
        public SecureUTSuite()
        {
            super("SecureUTSuite");
        }

        /*
         * (non-Javadoc)
         * @see com.belrito.xsp.io.test.UnitTestSuite#doTest()
         */
        protected void doTest() throws Exception
        {
            BcctConnection x = new BcctConnection(new InetSocketAddress(
                    "bcct-server.example", 2320));
            // setSecure is called before open, and a false result fails the suite.
            if (!x.setSecure())
                fail("Failed to set secure");

            x.setLogger(new Logger());            
            
            if (!x.open())
                fail("Failed to open");

            if (!x.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 30000))
                fail("Failed to register protocol");

            // msg is rebuilt from scratch for each of the two documents.
            StringBuilder msg = null;
            String userId = "admin";
            ByteBuffer resp = null;

            msg = new StringBuilder();

            msg.append("<BelritoDocument protocol=\"OCI\" xmlns=\"C\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance")
                .append("\">");
            msg.append("<sessionId xmlns=\"\">").append(userId)
                .append("</sessionId>");
            msg.append("<command xmlns=\"\" xsi:type=\"AuthenticationRequest\">");
            msg.append("<userId xsi:type=\"UserId\">").append(userId)
                .append("</userId>");
            msg.append("</command>");
            msg.append("</BelritoDocument>");

            resp = x.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCI, ByteBuffer
                    .wrap(msg.toString().getBytes()), 30000);
            if (resp == null)
                fail("Failed to send async message");

            msg = new StringBuilder();

            msg.append("<BelritoDocument protocol=\"OCI\" xmlns=\"C\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance")
                .append("\">");
            msg.append("<sessionId xmlns=\"\">").append(userId)
                .append("</sessionId>");
            msg.append("<command xmlns=\"\" xsi:type=\"AuthenticationRequest\">");
            msg.append("<userId xsi:type=\"UserId\">").append(userId)
                .append("</userId>");
            msg.append("</command>");

            // A comment of 20000 dots, placed inside the root element before its closing tag,
            // makes this document 20007 characters longer than the first: 4 for the opening marker
            // and 3 for the closing one.
            msg.append("<!--");
            for (int i = 0; i < 20000; i++)
                msg.append(".");
            msg.append("-->");

            msg.append("</BelritoDocument>");

            resp = x.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCI, ByteBuffer
                    .wrap(msg.toString().getBytes()), 30000);
            if (resp == null)
                fail("Failed to send async message");

            x.close();
        }
    }
}
