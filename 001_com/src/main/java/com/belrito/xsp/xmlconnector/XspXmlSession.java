package com.belrito.xsp.xmlconnector;

import com.belrito.xsp.io.xml.XmlConnection;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-session state on an XML connection: an id, the count of command requests in flight, the idle
 * time and the cookie map for each web app.
 */
public final class XspXmlSession {
    private static final int JSESSION_MAP_INITIAL_CAPACITY = 16;

    /**
     * The counter is shared by all sessions, so ids are unique within the JVM; they start at "0"
     * and increase by one.
     */
    private static AtomicLong nextSessionId = new AtomicLong();

    // An XML session may represent one or more web sessions, each web
    // session corresponding to a given web app, and the latter is
    // identified by its context path.
    //
    // The contextPathToJsessionId map is used to associate every web app
    // with the JSESSIONID cookie associated with that web app.
    //
    private final HashMap<String, String> contextPathToJsessionId;

    private final String sessionId;
    private final XmlConnection conn;

    // The processor count is updated at the beginning and end of every
    // command request being processed for a given session. It is used
    // to keep track of when a session becomes inactive.
    //
    private int processorCount;

    // Time (as given by System.currentTimeMillis()) at which this session
    // was created or last became idle, i.e. when its processor count
    // dropped back to zero.
    //
    private long inactivityTimestamp;

    // returns the XML connection for this session.
    public XmlConnection getXmlConnection()
    {
        return conn;
    }

    // Constructs a new XML session for the given connection. Each client
    // connection may support one or more independent sessions.
    //
    public XspXmlSession(XmlConnection conn)
    {
        this.sessionId = Long.toString(nextSessionId.getAndAdd(1));
        this.contextPathToJsessionId = new HashMap<String, String>(JSESSION_MAP_INITIAL_CAPACITY);
        this.processorCount = 0;
        this.inactivityTimestamp = System.currentTimeMillis();

        this.conn   = conn;
    }

    // this method must be called every time a command request is received
    // on this session.
    //
    public void incrementProcessorCount()
    {
        ++processorCount;
    }

    // this method must be called every time a command request processed
    // on this session has completed.
    //
    public void decrementProcessorCount()
    {
        // Each call must pair with an incrementProcessorCount call. The idle timestamp is
        // refreshed only when the count returns exactly to zero, so a missing or extra decrement
        // leaves it stale.
        --processorCount;

        if(processorCount == 0)
        {
            inactivityTimestamp = System.currentTimeMillis();
        }
    }

    public void addPathToJSessionIdMapping(String path, String jSessionId) {
        synchronized(contextPathToJsessionId) {
            contextPathToJsessionId.put(path, jSessionId);
        }
    }

    /**
     * Returns a "JSESSIONID=<id>; path=<path>" cookie for the longest mapped prefix of path, or
     * null if none matches. The search alternates between dropping the last segment and dropping
     * the trailing slash. For example, "/ctx_1/ctx_A/toto" tries "/ctx_1/ctx_A/toto", then
     * "/ctx_1/", then "/ctx_1". The recursive call re-enters the same monitor, which Java allows.
     */
    public String findBestMatchingJSessionIdCookieForPath(String path) {
        synchronized(contextPathToJsessionId) {
            // Check if any web session is associated with this path.
            // If so, return the path and corresponding JSESSIONID as
            // a cookie.
            //
            String result = contextPathToJsessionId.get(path);
            if (result != null) {
                return String.format("JSESSIONID=%s; path=%s", result, path);
            }

            // If the path contains no separator, there is no parent
            // path left to search.
            //
            int index = path.lastIndexOf('/');
            // An empty string or a path with no slash ends the search here.
            if (index == -1) {
                return null;
            }

            // Construct the parent context path, and do the search again.
            //
            String prefixPath = null;
            if (path.charAt(path.length() - 1) == '/')
                prefixPath = path.substring(0, path.length() - 1);
            else
                prefixPath = path.substring(0, index + 1);

            return findBestMatchingJSessionIdCookieForPath(prefixPath);
        }
    }

    // returns true iff this session has at least one command request being
    // processed.
    //
    public boolean hasProcessors()
    {
        if(processorCount > 0)
        {
            // session is definitely not idle
            return true;
        }
        return false;
    }

    // returns the time at which this session was created or last became
    // idle.
    //
    public long getInactivityTimestamp()
    {
        return inactivityTimestamp;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("#").append(sessionId).toString();
    }

    /**
     * Prints the lookup result for each sample path. For example, "/toto" falls back to the "/"
     * mapping and "/ctx_1/ctx_2/toto" to "/ctx_1/ctx_2".
     */
    public static void main(String[] args) throws Exception {
        XspXmlSession session = new XspXmlSession(null);
        session.addPathToJSessionIdMapping("/", "result/");
        session.addPathToJSessionIdMapping("/ctx_1", "result/ctx_1");
        session.addPathToJSessionIdMapping("/ctx_2", "result/ctx_2");
        session.addPathToJSessionIdMapping("/ctx_1/ctx_2", "result/ctx_1/ctx_2");
        session.addPathToJSessionIdMapping("/ctx_1/ctx_3", "result/ctx_1/ctx_3");

        String[] TEST_CASES = new String[] {
            "/",
            "/ctx_1",
            "/ctx_2",
            "/ctx_1/ctx_2",
            "/ctx_1/ctx_3",
            "/ctx_1/ctx_A",
            "/toto",
            "/ctx_1/toto",
            "/ctx_2/toto",
            "/ctx_1/ctx_2/toto",
            "/ctx_1/ctx_A/toto"
        };

        for (String s : TEST_CASES) {
            String result = session.findBestMatchingJSessionIdCookieForPath(s);
            System.out.println(s + " => " + result);
        }
    }
}
