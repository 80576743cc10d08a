/*
 * Tracks the live XML sessions, grouped by the connection each belongs to and keyed by session id
 * inside each group. Lookups, creation and removal all synchronize on the manager, and numSessions
 * follows the total across groups. start() launches a daemon thread that waits 10 seconds, then
 * calls killTimedOutSessions every cleanup period. That call drops sessions with no request in
 * progress whose last idle time is older than the session timeout. killSessionsForConnection
 * removes a connection's whole group at once. The setters should run before start so the first
 * cleanup pass uses them.
 */
package com.belrito.xsp.xmlconnector;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.io.xml.XmlConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XspXmlSessionManager {
    private static final long CLEANUP_TASK_STARTUP_DELAY        = 10000; // millis
    private static final String LOG_NAME                        = "XspXmlSessionManager";
    private static final String CLEANUP_THREAD_LOG_NAME         = "XspXmlSessionCleanupThread";

    /**
     * Total sessions across all groups; raised in createNewSession and lowered in removeSession
     * and killSessionsForConnection.
     */
    private int numSessions;

    private long cleanupPeriodMillis;
    /**
     * Stays 0 until setSessionTimeoutMinutes is called.
     */
    private long sessionTimeoutMillis;

    private final BwLogger bwLog;

    // Sessions grouped by the XML connection they belong to, each group
    // keyed by session id.
    //
    private final Map<XmlConnection, Map<String, XspXmlSession>> conn2SessionMap;

    protected XspXmlSessionManager(BwLogger logger) {
        cleanupPeriodMillis = 60000; // 1 minute
        numSessions = 0;

        conn2SessionMap = new HashMap<XmlConnection, Map<String, XspXmlSession>>(8);

        bwLog = logger;
    }

    /**
     * For example, 30 seconds becomes 30000 ms; the long literal keeps the multiplication in long.
     */
    public void setCleanupPeriodSeconds(int cleanupPeriodSeconds) {
        cleanupPeriodMillis = 1000L * cleanupPeriodSeconds;
    }

    /**
     * For example, 5 minutes becomes 60 * 1000 * 5 = 300000 ms, computed in long arithmetic.
     */
    public void setSessionTimeoutMinutes(int sessionTimeoutMinutes) {
        sessionTimeoutMillis = 60L * 1000 * sessionTimeoutMinutes;
    }

    /**
     * Returns null when the connection has no group or the id is not in it.
     */
    public synchronized XspXmlSession findSession(XmlConnection conn, String sessionId) {
        Map<String, XspXmlSession> sessionMap = conn2SessionMap.get(conn);
        if(sessionMap != null)
        {
            return sessionMap.get(sessionId);
        }
        return null;
    }

    public synchronized XspXmlSession createNewSession(XmlConnection connection) {
        XspXmlSession session = new XspXmlSession(connection);

        // The group map is created the first time a connection gets a session.
        Map<String, XspXmlSession> sessionMap = conn2SessionMap.get(connection);
        if(sessionMap == null)
        {
            sessionMap = new HashMap<String, XspXmlSession>(8);
            conn2SessionMap.put(connection, sessionMap);
        }
        sessionMap.put(session.getSessionId(), session);

        ++numSessions;

        return session;
    }

    /**
     * Callers already hold the monitor; synchronized methods are reentrant, so calling it from
     * killTimedOutSessions does not block.
     */
    private synchronized void removeSession(XspXmlSession session)
    {
        XmlConnection conn = session.getXmlConnection();
        Map<String, XspXmlSession> sessionMap = conn2SessionMap.get(conn);
        if(sessionMap == null)
        {
            return;
        }

        // If the session is already gone, it returns before touching numSessions, so repeated
        // removal cannot count twice.
        if(sessionMap.remove(session.getSessionId()) == null)
        {
            return;
        }
        --numSessions;
        // An empty group is dropped so that conn2SessionMap only keeps connections that still have
        // sessions.
        if(sessionMap.isEmpty())
        {
            conn2SessionMap.remove(conn);
        }

        if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.DEBUG))
        {
            String msg = new StringBuilder("Removed session #").append(session.getSessionId()).append(". ").
                         append(sessionMap.size()).append(" sessions remaining for connection ").
                         append(conn).toString();
            bwLog.log(BwLogger.Severity.DEBUG, LOG_NAME, msg);
        }
    }

    /**
     * Works in two phases. First it collects candidates under the lock, then it re-checks and
     * removes each one under the lock again. For example, with a 300000 ms timeout and now =
     * 1000000, the cutoff is 700000. A session idle since 650000 expires, while one idle since
     * 800000 does not.
     */
    public void killTimedOutSessions() {
        final long now = System.currentTimeMillis();
        final long cutoffTime = now - sessionTimeoutMillis;

        // build list of all sessions to terminate
        //
        ArrayList<XspXmlSession> toDelete = new ArrayList<XspXmlSession>((numSessions / 4));
        // The initial list capacity is only a hint; with 10 sessions it starts at 2 and grows as
        // needed.
        synchronized(this)
        {
            for(Map<String, XspXmlSession> sessionMap : conn2SessionMap.values())
            {
                for(XspXmlSession session : sessionMap.values())
                {
                    if(isSessionExpired(session, cutoffTime))
                    {
                        toDelete.add(session);
                    }
                }
            }
        }

        // now remove all of these sessions
        //
        int numToDelete = toDelete.size();
        if((numToDelete > 0) && XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.INFO))
        {
            String msg = new StringBuilder("Found ").append(numToDelete).append("/").append(numSessions).append(" expired sessions").toString();
            bwLog.log(BwLogger.Severity.INFO, LOG_NAME, msg);
        }
        else if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.DEBUG))
        {
            String msg = new StringBuilder("Found ").append(numToDelete).append("/").append(numSessions).append(" expired sessions").toString();
            bwLog.log(BwLogger.Severity.DEBUG, LOG_NAME, msg);
        }

        for(XspXmlSession toKill : toDelete)
        {
            if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.INFO))
            {
                bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("Ending session ").append(toKill).append(" (expired)").toString());
            }
            synchronized(this)
            {
                // Checked again with the same cutoff: between the two phases a request may have
                // started on the session, or it may have become idle again with a newer timestamp,
                // and then it must not be removed.
                if(isSessionExpired(toKill, cutoffTime))
                {
                    removeSession(toKill);
                }
            }
        }
    }

    /**
     * A session expires only when no request is in progress and its inactivity timestamp is at or
     * before the cutoff.
     */
    private static boolean isSessionExpired(XspXmlSession session, long cutoffTime) {
        if(session.hasProcessors())
        {
            return false;
        }
        if(session.getInactivityTimestamp() > cutoffTime)
        {
            return false;
        }
        return true;
    }

    /**
     * Removes the whole group in one step and subtracts its size from numSessions, without going
     * through removeSession for each session.
     */
    public synchronized void killSessionsForConnection(XmlConnection conn)
    {
        Map<String, XspXmlSession> sessionMap = conn2SessionMap.remove(conn);
        if(sessionMap != null)
        {
            int numKilled = sessionMap.size();
            if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.INFO))
            {
                bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("Found ").append(numKilled).append(" sessions to kill for connection ").append(conn.toString()).toString());
            }
            numSessions -= numKilled;
        }
        else
        {
            bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("Found no session to kill for connection ").append(conn.toString()).toString());
        }

        if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.INFO)) {
            bwLog.log(BwLogger.Severity.INFO, LOG_NAME, numSessions + " sessions remaining");
        }
    }

    public void init() throws Exception {
        // nothing to do at init time
    }

    /**
     * Each call creates and starts a new cleanup thread.
     */
    public void start() throws Exception {
        XspXmlSessionCleanupThread cleanupThread = new XspXmlSessionCleanupThread();
        cleanupThread.setName(XspXmlSessionCleanupThread.class.getSimpleName());
        // As a daemon, the thread does not keep the JVM alive when other threads end.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    private class XspXmlSessionCleanupThread extends Thread
    {
        public XspXmlSessionCleanupThread()
        {
            super();
        }

        @Override
        public void run()
        {
            try
            {
                // If interrupted during this delay, the thread logs the error and still goes on to
                // the cleanup loop.
                sleep(CLEANUP_TASK_STARTUP_DELAY);
            }
            catch(InterruptedException ex)
            {
                if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.ERROR))
                {
                    bwLog.log(BwLogger.Severity.ERROR, getClass().getName(), "Cleanup task was interrupted");
                }
            }

            if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.INFO))
            {
                bwLog.log(BwLogger.Severity.INFO, CLEANUP_THREAD_LOG_NAME, "Cleanup task started");
            }

            try
            {
                // The loop runs until an interrupt during sleep or any exception ends it; after
                // that, no further cleanup runs in this thread.
                while(true)
                {
                    killTimedOutSessions();
                    sleep(cleanupPeriodMillis);
                }
            }
            catch(InterruptedException ex)
            {
                if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.ERROR))
                {
                    bwLog.log(BwLogger.Severity.ERROR, CLEANUP_THREAD_LOG_NAME, "Cleanup task was interrupted");
                }
            }
            catch(Exception ex)
            {
                if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.ERROR))
                {
                    bwLog.log(BwLogger.Severity.ERROR, CLEANUP_THREAD_LOG_NAME, new StringBuilder("Cleanup task had").append(ex.getClass().getName()).append(": ").append(ex.getMessage()).toString());
                }
            }

            if(XspXmlProtocol.isLogLevelActive(bwLog, BwLogger.Severity.INFO))
            {
                bwLog.log(BwLogger.Severity.INFO, CLEANUP_THREAD_LOG_NAME, "Cleanup task stopped");
            }
        }
    }
}
