package com.belrito.xsp.xmlconnector;

import com.belrito.util.Pool;
import com.belrito.xsp.BwLogger;
import com.belrito.xsp.io.xml.XmlConnection;
import com.belrito.xsp.io.xml.XmlLinkConstants;
import com.belrito.xsp.io.xml.XmlPacket;
import com.belrito.xsp.io.xml.XmlPacketCodec;
import com.belrito.xsp.xml.XMLBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.connector.CoyoteAdapter;
import org.apache.coyote.ActionCode;
import org.apache.coyote.ActionHook;
import org.apache.coyote.Adapter;
import org.apache.coyote.Request;
import org.apache.coyote.Response;
import org.apache.tomcat.util.buf.MessageBytes;
import org.apache.tomcat.util.http.HttpMessages;
import org.apache.tomcat.util.http.MimeHeaders;
import org.apache.tomcat.util.net.SocketStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A single instance represents one shot of request/response exchange with the container. It does
 * not represent the session per se, but keeps a ref to the session it was created for, its
 * purpose is to accept incoming messages ({@link XmlPacket}), call the container appropriately and
 * then send resulting messages out through the instance {@link XmlConnection}.
 * <p>
 * Intended to be used as a Runnable in an ExecutorService
 */
public final class XspXmlProcessor implements ActionHook, Runnable
{
    //----------------------------------------------------------------------------------
    // Servlet Constants

    /**
     * Protocol spec version passed to Tomcat, org.apache.coyote.request.protocol
     */
    private static final byte[] SERVLET_PROTOCOL = "HTTP/1.1".getBytes();

    //----------------------------------------------------------------------------------
    // State Constants

    private static final short STATE_0_INIT               = 0;
    private static final short STATE_1_REQUEST_SENT_UP    = 1;
    private static final short STATE_2_PROCESSING_EVENTS  = 2;
    private static final short STATE_3_DONE               = 3;

    /**
     * Indexed by the state value, so entries must stay in the same order as the STATE_ constants
     * 0..3.
     */
    private static final String[] STATE_NAMES =
    {
        "INIT",
        "REQUEST_SENT",
        "PROCESS_EVENTS",
        "DONE"
    };

    private static final String HTTP_HEADER_BW_VERSION = "X-BroadWorks-Protocol-Version";

    //----------------------------------------------------------------------------------
    // Other Constants

    private static final String LOG_NAME_PREFIX = "XspXmlProcessor-";
    /**
     * Upper bound on event responses waiting for this processor.
     */
    private static final int EVENT_QUEUE_CAPACITY = 50;

    //----------------------------------------------------------------------------------
    // Instance Variables

    private final XmlPacket initialRequest;
    private XspXmlSession session;
    private short state = STATE_0_INIT;
    private boolean ended = false;

    /** Reference to the {@link XspXmlProtocol} controlling this instance. */
    private final XspXmlProtocol protocol;

    /** An object that is notified when this instance is done. */
    private final Listener listener;

    /**
     * The connection on which the initial {@link XmlPacket} was received.
     */
    protected final XmlConnection conn;

    /** Logger used by this instance */
    private BwLogger bwLog;

    /** The name used for logging. Calculated only once in getLogName() */
    private String logName = null;

    // Comet/Buffer Variables
    /** Comet flag, set after Event.BEGIN */
    protected boolean comet = false;

    /**
     * A flag used to indicate if the "closing event" (an event with an empty payload) has been
     * sent out yet. It is checked in sendClosingEvent(), so that "empty events" are never sent
     * out twice in a row.
     */
    boolean closingEventSent = false;

    /**
     * Must be set through setAdapter() before run() handles the initial request. Both service()
     * and event() are called on it.
     */
    protected Adapter adapter = null;

    /** The Tomcat Request object associated with this exchange */
    protected Request coyoteRequest = null;

    /** The Tomcat Response object associated with this exchange */
    protected Response coyoteResponse = null;

    /**
     * Input buffer.
     */
    protected XmlInputBuffer inputBuffer = null;

    /**
     * Output buffer.
     */
    protected XmlOutputBuffer outputBuffer = null;

    /**
     * Queue that contains received XmlPacket event responses for this processor. Packets are
     * added by {@link #enqueueEventResponse(XmlPacket)} and processed one at a time in
     * {@link #run()}; if more remain after one is processed, the instance re-schedules itself
     * using {@link XspXmlProtocol#scheduleProcessorForExecution(XspXmlProcessor)}.
     */
    protected BlockingQueue<XmlPacket> eventResponseQueue;

    /**
     * Provides re-usable XMLReader objects. The method
     * {@link #validatePayload(String)} will borrow an XMLReader from this
     * pool. Callers of that method should not keep a reference to these
     * objects.
     */
    private static Pool<XMLReader> xmlReadersPool = new Pool<>();

    /**
     * Instantiates a new {@link XspXmlProcessor} instance that will be able to handle the
     * {@link XmlPacket} passed as parameter. This instance will contain a reference to the session
     * used to create it.
     * @param conn
     *        The connection on which the request was received.
     * @param session
     *        XspXmlSession Session used to create this processor
     * @param initialRequest
     *        XmlPacket to handle. This value cannot be null.
     * @param protocol
     *        Reference to the {@link XspXmlProtocol} controlling this instance
     * @param listener
     *        The instance whose processorDone() is called when this instance is done processing
     *        the initial XmlPacket passed in parameter.
     * @param bwLog
     *        the logger to use
     * @throws IllegalArgumentException
     *         if the {@link XmlPacket} sent in parameter is not a request. Processor are created in
     *         response to requests
     */
    public XspXmlProcessor(XmlConnection conn, XspXmlSession session, XmlPacket initialRequest,
        XspXmlProtocol protocol, Listener listener, BwLogger bwLog)
    {
        // The check happens before the session counter is incremented, so a rejected packet leaves
        // the count unchanged. A null initialRequest fails here with a NullPointerException.
        if (!initialRequest.isRequest())
        {
            String errMsg = "Cannot create a new XspXmlProcessor without a Request";
            throw new IllegalArgumentException(errMsg);
        }
        this.initialRequest = initialRequest;
        this.session = session; // reference to the parent XspXmlSession, used to extract cookies
        this.session.incrementProcessorCount();
        this.protocol = protocol; // ref to the parent XspXmlProtocol instance
        this.conn = conn;
        this.listener = listener;
        this.bwLog = bwLog;

        this.coyoteRequest = new Request();
        this.inputBuffer = new XmlInputBuffer();
        this.coyoteRequest.setInputBuffer(inputBuffer);
        this.coyoteResponse = new Response();
        // This instance is the response's ActionHook, which is how the container's flush, commit,
        // comet and close actions reach action().
        this.coyoteResponse.setHook(this);
        this.outputBuffer = new XmlOutputBuffer(this.coyoteResponse);
        this.coyoteResponse.setOutputBuffer(outputBuffer);
        this.coyoteRequest.setResponse(coyoteResponse);

        // The queue is bounded. offer() in enqueueEventResponse() fails once 50 packets are
        // waiting.
        this.eventResponseQueue = new LinkedBlockingQueue<>(EVENT_QUEUE_CAPACITY);
    }

    /**
     * Returns the request identifier of the initial request passed as parameter to the constructor
     * @return
     */
    public String getInitialRequestId()
    {
        return initialRequest.getRequestId();
    }

    private String getLogName()
    {
        if (logName == null)
        {
            // For example, a request id "15" yields the log name "XspXmlProcessor-15". The name is
            // built once and then cached.
            logName = new StringBuilder(LOG_NAME_PREFIX).append(getInitialRequestId()).toString();
        }
        return logName;
    }

    //----------------------------------------------------------------------
    // Methods that MUST only be called from run()

    /**
     * Executes this instance. Processing logic depends on {@link #state}, which starts from
     * STATE_0_INIT before the request is sent up to the container (with a call to
     * adapter.service())
     * <p>
     * Methods called from this one will change state. When the method action() is called by the
     * container, the value of the parameter actionCode determines the state.
     * <p>
     * Finally when processing is over, a flag {@link #ended} is set
     * <p>
     * <b>PRECONDITIONS</b>
     * <ul>
     * <li>{@link #initialRequest} is not null and the state is 0 if processing the initial request
     * <li>the state is 2 if processing an event response, the XmlPacket to process
     * can be read directly in {@link #eventResponseQueue}
     * </ul>
     */
    @Override
    public void run()
    {
        bwLog.log(BwLogger.Severity.TRACE, getLogName(), "Entering run()");
        try
        {
            if (state == STATE_0_INIT)
            {
                bwLog.log(BwLogger.Severity.TRACE, getLogName(), "Processing initial request");
                processInitialRequest();
            }
            else if (state == STATE_1_REQUEST_SENT_UP)
            {
                throw new IllegalStateException(
                    "Expected some buffer flush on the HttpServletResponse in the processing of (CometEvent.BEGIN + first call to CometEvent.READ)");
            }
            else if (state == STATE_2_PROCESSING_EVENTS)
            {
                // Event responses are only meaningful while COMET_BEGIN has set the comet flag.
                // COMET_END and COMET_CLOSE clear it.
                if (!comet)
                {
                    IllegalStateException ex =
                        new IllegalStateException("Cannot process events while Comet is not active");
                    logException(ex);
                    setError(ex, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    setState(STATE_3_DONE);
                    endRequest();
                    return;
                }

                // Event Response Processing happens here
                XmlPacket msg = eventResponseQueue.peek();
                // The head is only peeked here and removed after processing, so the queue stays
                // non-empty while a packet is being handled. A packet enqueued meanwhile therefore
                // never sees an empty queue for this processor.
                if (msg != null)
                {
                    bwLog.log(BwLogger.Severity.TRACE, getLogName(),
                        "Processing eventResponse #" + msg.getRequestId());
                    processEventResponse(msg);

                    // There may be more messages waiting in this processor's queue.
                    // Remove "msg" and re-schedule the executor on this instance
                    synchronized (eventResponseQueue)
                    {
                        // Since processing happened on msg, msg has to be de-queued
                        eventResponseQueue.remove();
                        // Removing the finished head and testing for more work happen together
                        // under the queue's monitor. This processor re-schedules itself only when
                        // packets remain, so one run() call handles exactly one event response.
                        if (!eventResponseQueue.isEmpty())
                        {
                            protocol.scheduleProcessorForExecution(this);
                        }
                    }
                }
                else
                {
                    bwLog.log(BwLogger.Severity.WARN, getLogName(),
                        "Unexpected: XspXmlProcessor was scheduled while there was no eventResponse to process");
                }
            }
            else
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "Nothing to do in state " + state);
            }
        }
        catch (Throwable t)
        {
            // Conservative approach: intercept everything, do not let the Thread die
            if (isLogLevelActive(BwLogger.Severity.ERROR))
            {
                String msg = t.getClass().getName() + " while running: " + t.getMessage();
                bwLog.log(BwLogger.Severity.ERROR, getLogName(), msg);
                String stackTrace = stackTraceToString(t);
                bwLog.log(BwLogger.Severity.ERROR, getLogName(), stackTrace);
            }
            // Any Throwable ends this exchange with a 500 and leaves the executor thread running;
            // a request not answered yet gets that 500 as its answer.
            coyoteResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            if (state == STATE_0_INIT || state == STATE_1_REQUEST_SENT_UP)
            {
                sendMessageOut(buildResponse());
            }
            setState(STATE_3_DONE);
            endRequest();
        }
        bwLog.log(BwLogger.Severity.TRACE, getLogName(), "Leaving run()");
    }

    /**
     * Logs the type and sub-type of the event for which the adapter returned an error.
     */
    private void logCoyoteAdapterError()
    {
        org.apache.catalina.connector.Request httpRequest =
            (org.apache.catalina.connector.Request)this.coyoteRequest
                .getNote(CoyoteAdapter.ADAPTER_NOTES);
        String logMsg = "CoyoteAdapter.event() returned an ERROR: type=";
        logMsg += httpRequest.getEvent().getEventType().toString();
        logMsg += ", subType=";
        if (httpRequest.getEvent().getEventSubType() != null)
        {
            logMsg += httpRequest.getEvent().getEventSubType().toString();
        }
        else
        {
            logMsg += "null";
        }
        bwLog.log(BwLogger.Severity.INFO, getLogName(), logMsg);
    }

    /**
     * Logs the stack trace of the Exception passed as parameter as an ERROR.
     * @see #stackTraceToString(Throwable)
     * @param ex
     *        Exception to log
     */
    private void logException(Exception ex)
    {
        if (isLogLevelActive(BwLogger.Severity.ERROR))
        {
            bwLog.log(BwLogger.Severity.ERROR, getLogName(),
                ex.getClass().getName() + ": " + ex.getMessage());
            String stackTrace = stackTraceToString(ex);
            bwLog.log(BwLogger.Severity.ERROR, getLogName(), stackTrace);
        }
    }

    /**
     * Sets up the Coyote request before sending it up to the container, then calls
     * adapter.service().
     * <ol>
     * <li>{@link #prepareCoyoteRequest(XmlPacket)}
     * <li>extract the payload from {@link #initialRequest} into the internal {@link #inputBuffer}
     * <li>sets state to {@link #STATE_1_REQUEST_SENT_UP}
     * <li>and finally calls <code>this.adapter.service(this.coyoteRequest, this.coyoteResponse)</code>
     * </ol>
     * An InterruptedIOException is interpreted as a fatal error and sets state to
     * {@link #STATE_3_DONE}
     * <p>
     * Requires internal {@link #state} == {@link #STATE_0_INIT}
     */
    private void processInitialRequest() throws Exception
    {
        comet = false;
        try
        {
            // Get the payload and set up the Request
            prepareCoyoteRequest(initialRequest);
            // The payload is encoded with the charset named by the packet itself. An
            // UnsupportedEncodingException is not caught here and reaches run(), which answers
            // 500.
            String encoding = initialRequest.getEncoding();
            ByteBuffer data = ByteBuffer.wrap(initialRequest.getPayload().getBytes(encoding));
            inputBuffer.setByteBuffer(data);

            // From here on, this processor is driven by calls from the container through the
            // ActionHook
            setState(STATE_1_REQUEST_SENT_UP);

            // The state must already be REQUEST_SENT_UP here, because the container calls action()
            // with CLIENT_FLUSH from inside service(), and that flush is what sends the response.
            adapter.service(coyoteRequest, coyoteResponse);
        }
        catch (InterruptedIOException ex)
        {
            setError(ex, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            setState(STATE_3_DONE);
            endRequest();
        }
    }

    /**
     * Puts the payload of an event response in the input buffer and sends it to
     * {@link CoyoteAdapter#event(org.apache.coyote.Request, org.apache.coyote.Response, SocketStatus)}
     * <p>
     * Expected internal {@link #state} == {@link #STATE_2_PROCESSING_EVENTS}
     * @param msg
     *        eventResponse to process. The payload is put in the inputBuffer using
     *        {@link XmlInputBuffer#setByteBuffer(ByteBuffer)}, then a call to
     *        adapter.event(request, response, SocketStatus.OPEN) is made.
     */
    private void processEventResponse(XmlPacket msg)
    {
        try
        {
            String encoding = msg.getEncoding();
            byte[] data = msg.getPayload().getBytes(encoding);
            ByteBuffer buff = ByteBuffer.wrap(data);
            inputBuffer.setByteBuffer(buff);
            // The available byte count is published before event() is called, so the container
            // sees the new payload as readable.
            coyoteRequest.setAvailable(inputBuffer.available());

            if (isLogLevelActive(BwLogger.Severity.DEBUG))
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(),
                    "Putting " + data.length + " bytes in buffer");
            }

            // Only a non-empty payload is passed up to the container
            if (coyoteRequest.getAvailable() > 0)
            {
                // event() returning false means the container rejected the event. The exchange is
                // then closed with a closing event.
                boolean adapterError = !adapter.event(coyoteRequest, coyoteResponse, SocketStatus.OPEN);
                if (adapterError)
                {
                    // The container rejected the event: close the exchange
                    if (isLogLevelActive(BwLogger.Severity.INFO))
                    {
                        logCoyoteAdapterError();
                    }

                    setState(STATE_3_DONE);
                    sendClosingEvent();
                    endRequest();
                }
            }
            else // coyoteRequest.getAvailable() <= 0
            {
                if (isLogLevelActive(BwLogger.Severity.INFO))
                {
                    bwLog.log(BwLogger.Severity.DEBUG, getLogName(),
                        "No payload in XML eventResponse, not sending to Tomcat");
                }
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // Encoding failures still send a closing event before ending. The generic Exception
            // branch below only ends the request.
            logException(ex);
            setError(ex, HttpServletResponse.SC_NOT_IMPLEMENTED);
            setState(STATE_3_DONE);
            sendClosingEvent();
            endRequest();
        }
        catch (InterruptedException ex)
        {
            bwLog.log(BwLogger.Severity.INFO, getLogName(), "InterruptedException while processing events");
            setError(ex, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            setState(STATE_3_DONE);
            sendClosingEvent();
            endRequest();
        }
        catch (Exception ex)
        {
            logException(ex);
            setError(ex, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            setState(STATE_3_DONE);
            endRequest();
        }
    }

    //----------------------------------------------------------------------
    // Public Methods

    /**
     * Enqueues the packet passed as parameter for processing by this instance.
     * @param packet
     */
    public void enqueueEventResponse(XmlPacket packet)
    {
        // When the queue is full the packet is dropped, and the only trace is an INFO log line.
        if (!eventResponseQueue.offer(packet))
        {
            if (isLogLevelActive(BwLogger.Severity.INFO))
            {
                bwLog.log(BwLogger.Severity.INFO, getLogName(), "eventResponse #" + packet.getRequestId()
                    + " could not be added to processor eventResponse queue");
            }
        }
        else
        {
            if (isLogLevelActive(BwLogger.Severity.TRACE))
            {
                bwLog.log(BwLogger.Severity.TRACE, getLogName(),
                    "Enqueued eventResponse #" + packet.getRequestId());
            }
        }
    }

    public void setError(Exception ex, int statusCode)
    {
        coyoteResponse.setStatus(statusCode);
        coyoteResponse.setErrorException(ex);
        coyoteResponse.setMessage(ex.getClass().getName() + ": " + ex.getMessage());
    }

    /**
     * Calls the adapter with {@link SocketStatus#DISCONNECT}, then ends the request.
     */
    protected void clientDisconnected()
    {
        bwLog.log(BwLogger.Severity.TRACE, getLogName(), "Client disconnected");
        try
        {
            // A failure from the adapter on disconnect is only logged at DEBUG, and the request is
            // ended regardless.
            adapter.event(coyoteRequest, coyoteResponse, SocketStatus.DISCONNECT);
        }
        catch (Exception ex)
        {
            if (isLogLevelActive(BwLogger.Severity.DEBUG))
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(),
                    ex.getClass().getName() + ": " + ex.getMessage());
                String stackTrace = stackTraceToString(ex);
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), stackTrace);
            }
        }
        try
        {
            endRequest();
        }
        catch (Exception ex)
        {
            logException(ex);
        }
    }

    /**
     * Cleaning up. Notifies the listener, closes the input and output buffers and releases the
     * session. Only the first call has an effect.
     */
    protected void endRequest()
    {
        // endRequest() is reached from many paths (run() errors, CLIENT_FLUSH, CLOSE, COMET_END,
        // disconnect). This flag makes every call after the first a no-op.
        if (ended)
        {
            // No double-ending
            return;
        }
        ended = true;
        bwLog.log(BwLogger.Severity.TRACE, getLogName(), "Ending request");

        // The listener is told before the buffers are closed, so it is notified even if closing
        // them fails.
        listener.processorDone(this);

        try
        {
            inputBuffer.endRequest();
        }
        catch (Throwable t)
        {
            bwLog.log(BwLogger.Severity.WARN, getLogName(), "Error while closing input buffer");
            // If the status code is the default/initial 200, make it an Internal Server Error
            if (coyoteResponse.getStatus() == HttpServletResponse.SC_OK)
            {
                if (t instanceof Exception)
                {
                    setError((Exception)t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                else
                {
                    coyoteResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    coyoteResponse.setMessage(t.getClass().getName() + ": " + t.getMessage());
                }
            }
            setState(STATE_3_DONE);
        }

        try
        {
            outputBuffer.endRequest();
        }
        catch (Throwable t)
        {
            bwLog.log(BwLogger.Severity.WARN, getLogName(), "Error while closing output buffer");
            if (coyoteResponse.getStatus() == HttpServletResponse.SC_OK)
            {
                if (t instanceof Exception)
                {
                    setError((Exception)t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                else
                {
                    coyoteResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    coyoteResponse.setMessage(t.getClass().getName() + ": " + t.getMessage());
                }
            }
            setState(STATE_3_DONE);
        }

        // End of session, for XspXmlProcessor's purposes
        if (session != null)
        {
            // This balances the increment done in the constructor, at most once per processor. The
            // session reference is dropped afterwards, so code that reads session
            // (prepareCoyoteRequest, readCoyoteResponse) has to run before this point.
            session.decrementProcessorCount();
            session = null;
        }
    }

    /**
     * Implementation of the ActionHook interface. The container calls this method to notify the
     * connector of an action.
     * <ul>
     * <li>ACTION_CLIENT_FLUSH sends the buffered data out: as the response in
     * {@link #STATE_1_REQUEST_SENT_UP} (then moves to {@link #STATE_2_PROCESSING_EVENTS}), as an
     * event in {@link #STATE_2_PROCESSING_EVENTS}. An empty event ends the request.
     * <li>ACTION_COMMIT reads the headers of the response and commits the output buffer.
     * <li>ACTION_COMET_BEGIN, ACTION_COMET_END, ACTION_COMET_CLOSE maintain the {@link #comet}
     * flag; COMET_END also ends the request.
     * <li>ACTION_CLOSE sends the response if it was not sent yet and ends the request.
     * <li>the ACTION_REQ_*_ATTRIBUTE codes fill in address, host and port values from
     * {@link #conn}.
     * <li>ACTION_RESET resets the output buffer.
     * <li>ACTION_REQ_SET_BODY_REPLAY, ACTION_CUSTOM and any other code are not supported.
     * </ul>
     */
    @Override
    public void action(ActionCode actionCode, Object param)
    {
        if (actionCode == ActionCode.ACTION_AVAILABLE)
        {
            int value = inputBuffer.available();
            logAction("AVAILABLE - " + value);
            coyoteRequest.setAvailable(value);
        }

        else if (actionCode == ActionCode.ACTION_CLIENT_FLUSH)
        {
            logAction("CLIENT_FLUSH");

            try
            {
                if (isLogLevelActive(BwLogger.Severity.DEBUG))
                {
                    String encoding = coyoteResponse.getCharacterEncoding();
                    String msg = "Coyote Response on FLUSH: " + "\n  enc : " + encoding
                        + "\n  buff: " + outputBuffer.toString(encoding) + "\n  code: "
                        + coyoteResponse.getStatus() + "\n  msg : " + coyoteResponse.getMessage();
                    bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
                }
            }
            catch (Exception ex)
            {
                logException(ex);
            }

            if (state == STATE_0_INIT)
            {
                Exception ex = new IllegalStateException("Action callback while in state " + STATE_NAMES[STATE_0_INIT]);
                logException(ex);
                setError(ex, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                setState(STATE_3_DONE);
            }
            else if (state == STATE_1_REQUEST_SENT_UP)
            {
                // The first flush after adapter.service() becomes the single response packet.
                // Every later flush becomes an event, which is why the state moves to
                // PROCESSING_EVENTS right after sending.
                XmlPacket resp = buildResponse();
                sendMessageOut(resp);
                setState(STATE_2_PROCESSING_EVENTS);
            }
            else if (state == STATE_2_PROCESSING_EVENTS)
            {
                // buildEvent() drains the output buffer. An event whose payload ends up empty,
                // either from an empty buffer or from a payload rejected by validatePayload(), is
                // the closing event and ends the exchange.
                XmlPacket evt = buildEvent();
                sendMessageOut(evt);

                // An empty event is the closing event
                if ("".equals(evt.getPayload()))
                {
                    closingEventSent = true; // For sendClosingEvent()
                }

                if ("".equals(evt.getPayload()))
                {
                    // ACTION_CLIENT_FLUSH on empty buffer
                    closingEventSent = true;
                    setState(STATE_3_DONE);
                    endRequest();
                }
            }

        }
        else if (actionCode == ActionCode.ACTION_COMMIT)
        {
            logAction("COMMIT");
            // COMMIT may arrive more than once, so the response headers are read and the output
            // buffer committed only on the first one.
            if (coyoteResponse.isCommitted())
            {
                return;
            }
            try
            {
                readCoyoteResponse();
                outputBuffer.commit(); // initiates a commit on the outputBuffer as well
            }
            catch (IOException ex)
            {
                // State goes to DONE before the error response is built, so the response carries
                // the 500 status set just below.
                setState(STATE_3_DONE);
                setError(ex, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // Send the error response out before ending the request
                sendMessageOut(buildResponse());
                endRequest();
            }
        }
        // --------------------------------------------------------------------------
        // Begin Comet Management
        //
        else if (actionCode == ActionCode.ACTION_ACK) // Acknowledge the end of a message
        {
            logAction("ACK");
            // do nothing since we do not have a channel associated with this request
        }
        else if (actionCode == ActionCode.ACTION_COMET_BEGIN)
        {
            logAction("COMET_BEGIN");
            comet = true;
        }
        else if (actionCode == ActionCode.ACTION_COMET_END)
        {
            // End of Comet: communication is over
            logAction("COMET_END");
            comet = false;
            endRequest();
        }
        else if (actionCode == ActionCode.ACTION_POST_REQUEST)
        {
            logAction("POST_REQUEST");
        }
        else if (actionCode == ActionCode.ACTION_COMET_CLOSE)
        {
            logAction("COMET_CLOSE");
            comet = false;
        }
        else if (actionCode == ActionCode.ACTION_CLOSE)
        {
            logAction("CLOSE");
            try
            {
                if (isLogLevelActive(BwLogger.Severity.DEBUG))
                {
                    String msg = "Coyote Response on CLOSE: " + "\n  buff:"
                        + outputBuffer.toString(coyoteResponse.getCharacterEncoding()) + "\n  code:"
                        + coyoteResponse.getStatus();
                    if (coyoteResponse.getErrorException() == null)
                    {
                        msg = msg + "\n  msg :" + coyoteResponse.getMessage();
                    }
                    bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
                }
            }
            catch (Exception ex)
            {
                logException(ex);
            }
            // Only in REQUEST_SENT_UP has no response been sent yet. Once events are flowing,
            // CLOSE just ends the exchange.
            if (state == STATE_1_REQUEST_SENT_UP)
            {
                XmlPacket resp = buildResponse();
                sendMessageOut(resp);
            }
            setState(STATE_3_DONE);
            comet = false;
            endRequest();
        }

        // The following attributes are filled in from the connection endpoints, only if not
        // already set where applicable
        else if (actionCode == ActionCode.ACTION_REQ_LOCAL_NAME_ATTRIBUTE)
        {
            // Names and addresses are taken from the connection only when nothing has set them
            // yet. The ports below are overwritten on every call.
            if (coyoteRequest.localName().isNull())
                coyoteRequest.localName()
                    .setString(this.conn.getLocalEndpoint().getHostName());
        }
        else if (actionCode == ActionCode.ACTION_REQ_LOCALPORT_ATTRIBUTE)
        {
            coyoteRequest.setLocalPort(this.conn.getLocalEndpoint().getPort());
        }
        // SSL is not used in the XML connector
        else if (actionCode == ActionCode.ACTION_REQ_SSL_ATTRIBUTE)
        {
            logAction("REQ_SSL_ATTRIBUTE");
        }
        else if (actionCode == ActionCode.ACTION_REQ_SSL_CERTIFICATE)
        {
            logAction("REQ_SSL_CERTIFICATE");
        }
        else if (actionCode == ActionCode.ACTION_REQ_HOST_ADDR_ATTRIBUTE)
        {
            if (coyoteRequest.remoteAddr().isNull())
                coyoteRequest.remoteAddr().setString(
                    this.conn.getRemoteEndpoint().getAddress().getHostAddress());
        }
        else if (actionCode == ActionCode.ACTION_REQ_HOST_ATTRIBUTE)
        {
            if (coyoteRequest.remoteHost().isNull())
                coyoteRequest.remoteHost()
                    .setString(this.conn.getRemoteEndpoint().getHostName());
        }
        else if (actionCode == ActionCode.ACTION_REQ_LOCAL_ADDR_ATTRIBUTE)
        {
            if (coyoteRequest.localAddr().isNull())
                coyoteRequest.localAddr().setString(
                    this.conn.getLocalEndpoint().getAddress().getHostAddress());
        }
        // Sets the coyote request's remote port from the connection's remote endpoint
        else if (actionCode == ActionCode.ACTION_REQ_REMOTEPORT_ATTRIBUTE)
        {
            coyoteRequest.setRemotePort(
                this.conn.getRemoteEndpoint().getPort());
        }
        else if (actionCode == ActionCode.ACTION_RESET)
        {
            // behavior for this is to just clear the buffer.
            outputBuffer.reset();
        }
        else if (actionCode == ActionCode.ACTION_REQ_SET_BODY_REPLAY)
        {
            throw new UnsupportedOperationException("XmlConnector does not support FORM authentication");
        }
        else if (actionCode == ActionCode.ACTION_CUSTOM)
        {
            throw new UnsupportedOperationException("XmlConnector does not support Custom Actions");
        }
        else
        {
            // Unknown actions surface in the container as an UnsupportedOperationException thrown
            // from action().
            throw new UnsupportedOperationException("ActionCode." + actionCode.getCode());
        }
    } // End of action()

    /**
     * Sends the {@link XmlPacket} passed as parameter on {@link #conn}
     * @param msg
     */
    private void sendMessageOut(XmlPacket msg)
    {
        if (isLogLevelActive(BwLogger.Severity.DEBUG))
        {
            // An empty-payload event is the closing event, and it is labelled as such in the log.
            boolean closing = msg.isEvent() && "".equals(msg.getPayload());
            String closingString = (closing ? "CLOSING " : "");
            String m =
                "Sending message out: (type=" + closingString + msg.getType().toString()
                    + "):" + XmlPacketCodec.encodeForLogging(msg);
            bwLog.log(BwLogger.Severity.DEBUG, getLogName(), m);
        }
        this.conn.send(msg);
    }

    /**
     * Sends a closing event on {@link #conn} if one has not already been sent
     */
    public void sendClosingEvent()
    {
        // CLIENT_FLUSH also sets closingEventSent when it sends an empty event, so a closing event
        // is sent at most once per exchange.
        if (!closingEventSent)
        {
            sendMessageOut(buildEvent());
            closingEventSent = true;
        }
    }

    /**
     * Logs a Debug message to this {@link #bwLog} with {@link #logName} and a string indicating a
     * command and the state in which it is executing.
     * <p>
     * <code>ACTION( <em>command</em> ) in state=<em>state</em></code>
     * @param txt
     */
    private void logAction(String txt)
    {
        if (isLogLevelActive(BwLogger.Severity.DEBUG))
        {
            bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "ACTION( " + txt + " ) in state="
                + STATE_NAMES[this.state]);
        }
    }

    // =================================================================
    // Coyote Object Handling

    /**
     * Return a new Response {@link XmlPacket} containing the payload of the response generated in
     * the container. It has the same request Id and session Id as the initial request, and the
     * status code, message and encoding of the container's response. Has side effects: the
     * output buffer is read out.
     * @return
     */
    private XmlPacket buildResponse()
    {
        XmlPacket resp = new XmlPacket(XmlLinkConstants.XMLELEM_TOP.response);
        resp.setRequestId(this.initialRequest.getRequestId());
        resp.setSessionId(this.initialRequest.getSessionId());

        String message = this.coyoteResponse.getMessage();
        if (message == null)
        {
            // Without an explicit message, the standard reason phrase for the status is used. For
            // example, 500 gives that status's HttpMessages text.
            message = HttpMessages.getMessage(this.coyoteResponse.getStatus());
        }
        resp.setStatus(this.coyoteResponse.getStatus(), message);

        String encoding = this.coyoteResponse.getCharacterEncoding();
        resp.setEncoding(encoding);

        addPayloadToXmlPacket(resp, encoding);

        return resp;
    }

    /**
     * Return a new Event {@link XmlPacket} containing the payload of the response generated in the
     * container. Its request Id is the initial request Id, followed by <code>:</code> and the
     * event's own request Id. It has the session Id of the initial request, and the status code,
     * message and encoding of the container's response. Has side effects: the output buffer is
     * read out.
     * @return
     */
    private XmlPacket buildEvent()
    {
        XmlPacket evt = new XmlPacket(XmlLinkConstants.XMLELEM_TOP.event);
        // The event id nests under the initial request. For example, initial id "42" and a new
        // packet id "7" give "42:7".
        evt.setRequestId(this.initialRequest.getRequestId() + ":" + evt.getRequestId());
        evt.setSessionId(this.initialRequest.getSessionId());

        String message = this.coyoteResponse.getMessage();
        if (message == null)
        {
            message = HttpMessages.getMessage(this.coyoteResponse.getStatus());
        }
        evt.setStatus(this.coyoteResponse.getStatus(), message);

        String encoding = this.coyoteResponse.getCharacterEncoding();
        evt.setEncoding(encoding);

        addPayloadToXmlPacket(evt, encoding);

        return evt;
    }

    /**
     * Reads the content of the {@link #outputBuffer} and if it can be decoded using
     * <code>encoding</code>, it is used as payload in the XML packet passed as parameter, after
     * being validated as XML with {@link #validatePayload(String)}.
     * <p>
     * If the buffer is empty or an exception occurs, the payload of the packet is set to an
     * empty string.
     * @param evt
     *        The {@link XmlPacket} to add a payload to. This parameter is modified as a result of
     *        the call.
     */
    private void addPayloadToXmlPacket(XmlPacket evt, String encoding)
    {
        String payload = null;
        try
        {
            // This also clears the buffer of the response
            payload = outputBuffer.read(encoding);
            if ((null == payload) || payload.length() == 0)
            {
                if (isLogLevelActive(BwLogger.Severity.INFO))
                {
                    String msg =
                        "No XML payload from " + evt.getType().toString() + "#" + evt.getRequestId() + "\n";
                    bwLog.log(BwLogger.Severity.INFO, getLogName(), msg);
                }
                evt.setPayload(""); // Set an empty payload
            }
            else
            {
                // A payload that fails to parse is replaced by an empty string rather than sent.
                // During event processing that makes the flushed event a closing event.
                String validatedPayload = validatePayload(payload);
                evt.setPayload(validatedPayload); // Normal mode of operation
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            logException(ex);
            evt.setPayload("");
            setError(ex, HttpServletResponse.SC_NOT_IMPLEMENTED);
            setState(STATE_3_DONE);
            sendClosingEvent();
            endRequest();
        }
        catch (Exception ex)
        {
            if (isLogLevelActive(BwLogger.Severity.INFO))
            {
                String msg = "Discarding invalid XML payload from " + evt.getType().toString()
                    + "#" + evt.getRequestId() + ":\n" + payload;
                bwLog.log(BwLogger.Severity.INFO, getLogName(), msg);
            }
            evt.setPayload("");
        }
    }

    public void setAdapter(Adapter adapter)
    {
        this.adapter = adapter;
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    /**
     * Prepares/sets up the fields in {@link #coyoteRequest} that are required before
     * adapter.service() is called, in particular the protocol, method, URI, endpoints, the
     * credentials for Basic or SSO auth, the protocol version header and the JSESSIONID cookie.
     * @param message
     *        The {@link #initialRequest} that is used to fill the Coyote Request
     */
    protected void prepareCoyoteRequest(XmlPacket message)
    {
        boolean debugActive = isLogLevelActive(BwLogger.Severity.DEBUG);

        coyoteRequest.setStartTime(System.currentTimeMillis());

        coyoteRequest.protocol().setBytes(SERVLET_PROTOCOL, 0, SERVLET_PROTOCOL.length);

        // Only POST and PUT requests are given a body
        String methodStr = message.getMethod();
        byte[] method = methodStr.getBytes();
        coyoteRequest.method().setBytes(method, 0, method.length);
        int contentLength;
        if (requestCanHaveBody(methodStr))
        {
            String payload = message.getPayload();
            // For POST and PUT, -1 tells Coyote the body length is unknown and must be read from
            // the input buffer. 0 is used when there is no payload or the method takes no body.
            contentLength =
                (payload != null && payload.length() != 0) ? -1 : 0;
        }
        else
        {
            contentLength = 0; // Just to explicitly set it
        }
        this.coyoteRequest.setContentLength(contentLength);

        String uriString = message.getURI();
        byte[] uri = uriString.getBytes();
        coyoteRequest.unparsedURI().setBytes(uri, 0, uri.length);

        // Split the URI into path and query string
        int indexQ = uriString.indexOf('?');
        if (indexQ != -1)
        {
            // For the URI "/a/b?x=1" (8 bytes), indexQ is 4, so the requestURI gets bytes 0..3
            // ("/a/b"). The queryString starts at offset 5 with length 8 - 4 - 1 = 3 ("x=1"). The
            // '?' itself goes to neither.
            coyoteRequest.requestURI().setBytes(uri, 0, indexQ);
            coyoteRequest.queryString().setBytes(uri, indexQ + 1, uri.length - indexQ - 1);
        }
        else
        {
            coyoteRequest.requestURI().setBytes(uri, 0, uri.length);
        }
        if (debugActive)
        {
            bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "Setting CoyoteRequest requestURI to "
                + coyoteRequest.requestURI().toString());
            String queryString = coyoteRequest.queryString().toString();
            if (queryString != null && queryString.length() > 0)
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(),
                    "Setting CoyoteRequest queryString to " + queryString);
            }
        }

        coyoteRequest.setCharacterEncoding(message.getEncoding());

        // Remote and server values come from the connection
        InetSocketAddress remoteEp = this.conn.getRemoteEndpoint();
        coyoteRequest.remoteHost().setString(remoteEp.getHostName());
        coyoteRequest.remoteAddr().setString(remoteEp.getAddress().getHostAddress());
        coyoteRequest.serverName().setString(conn.getLocalEndpoint().getHostName());
        // The server port comes from the protocol configuration, not from the local endpoint of
        // the connection.
        coyoteRequest.setServerPort(this.protocol.config.getPort());

        // Sets the authorization header
        MimeHeaders headers = this.coyoteRequest.getMimeHeaders();
        MessageBytes authHeader = headers.addValue("Authorization");
        // The header is "Basic " or "BroadWorksSSO " followed by the packet's credentials exactly
        // as given. For example, credentials "abc" give "Basic abc".
        String credentials = initialRequest.isUsingSSO() ? "BroadWorksSSO " : "Basic ";
        credentials = credentials + initialRequest.getCredentials();
        byte[] credentialBytes = credentials.getBytes();
        authHeader.setBytes(credentialBytes, 0, credentialBytes.length);

        String commandVersion = message.getVersion();
        if (commandVersion != null)
        {
            MessageBytes xBwVersionHeader = headers.addValue(HTTP_HEADER_BW_VERSION);
            byte[] value = commandVersion.getBytes();
            xBwVersionHeader.setBytes(value, 0, value.length);
            if (debugActive)
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(),
                    "Setting " + HTTP_HEADER_BW_VERSION + " header to " + commandVersion);
            }
        }

        // Get the JSESSIONID that best matches the path of this request
        String uriString1 = coyoteRequest.requestURI().toString();
        // Only the one JSESSIONID the session picks for this path is sent. The session must still
        // be attached here, that is, endRequest() has not run.
        String jSessionIdCookie = session.findBestMatchingJSessionIdCookieForPath(uriString1);
        if (jSessionIdCookie != null)
        {
            MessageBytes cookie = headers.addValue("Cookie");
            byte[] value = jSessionIdCookie.getBytes();
            cookie.setBytes(value, 0, value.length);
            if (debugActive)
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "adding Cookie: " + jSessionIdCookie);
            }
        }
        else
        {
            if (debugActive)
            {
                String msg =
                    "Found no existing JSESSIONID for " + uriString1 + " in session "
                        + session.getSessionId();
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
            }
        }

        // Declare that we can Comet.
        this.coyoteRequest.setAttribute("org.apache.tomcat.comet.support", Boolean.TRUE);
        // Comet is declared supported, while Comet timeouts and sendfile are not.
        this.coyoteRequest.setAttribute("org.apache.tomcat.comet.timeout.support", Boolean.FALSE);
        coyoteRequest.setAttribute("org.apache.tomcat.sendfile.support", Boolean.FALSE);
    }

    /**
     * Reads the headers of the {@link #coyoteResponse response}: JSESSIONID cookies found in
     * Set-Cookie headers are stored in the session, keyed by their path.
     * <p>
     * Finally, sets the Content-Type and Content-Language headers if they aren't null.
     * @throws IOException
     */
    protected void readCoyoteResponse() throws IOException
    {
        int statusCode = this.coyoteResponse.getStatus();
        boolean entityBody = true;
        // For 204, 205 and 304 the content length is cleared, and neither cookies nor
        // Content-Type/Content-Language are taken from the response.
        if (statusCode == HttpServletResponse.SC_NO_CONTENT ||
            statusCode == HttpServletResponse.SC_RESET_CONTENT
            || statusCode == HttpServletResponse.SC_NOT_MODIFIED)
        {
            entityBody = false;
            coyoteResponse.setContentLength(-1);
        }

        MimeHeaders headers = this.coyoteResponse.getMimeHeaders();
        if (entityBody)
        {
            // find cookies received in the response from Tomcat, notably the JSESSIONID
            boolean found = false;
            for (int i = 0; i < headers.size(); ++i)
            {
                // The header name is matched by case-insensitive prefix, so any header whose name
                // begins with "set-cookie" is parsed.
                if (headers.getName(i).startsWithIgnoreCase("set-cookie", 0))
                {
                    String setCookiesHeader = headers.getValue(i).getString();
                    // One header value can yield several cookies. Every JSESSIONID among them is
                    // stored, and a later one for the same path goes to the session after an
                    // earlier one.
                    List<HttpCookie> cookies = HttpCookie.parse(setCookiesHeader);
                    for (HttpCookie item : cookies)
                    {
                        if (item.getName().equalsIgnoreCase("JSESSIONID"))
                        {
                            // could be null
                            String path = item.getPath();
                            String value = item.getValue();
                            session.addPathToJSessionIdMapping(path, value);
                            found = true;
                            if (isLogLevelActive(BwLogger.Severity.DEBUG))
                            {
                                String msg =
                                    String.format("Storing cookie in session %s: JSESSIONID=%s; path=%s",
                                        session.getSessionId(), value, path);
                                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
                            }
                        }
                    }
                }
            }
            if (!found && isLogLevelActive(BwLogger.Severity.DEBUG))
            {
                String msg = "Found no Set-Cookie header for JSESSIONID in CoyoteResponse";
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
            }

            // Set the content type and language
            String contentType = this.coyoteResponse.getContentType();
            if (contentType != null)
                headers.setValue("Content-Type").setString(contentType);

            String contentLanguage = this.coyoteResponse.getContentLanguage();
            if (contentLanguage != null)
                headers.setValue("Content-Language").setString(contentLanguage);
        }
    }

    /**
     * Return true if the provided HTTP method can have a body, which we assume is the
     * XML payload sent.
     * @param methodStr
     *        A HTTP method, in String form, e.g. "GET", "POST"...
     * @return true if <code>methodStr</code> is POST or PUT, false otherwise)
     */
    private boolean requestCanHaveBody(String methodStr)
    {
        // Method names are compared ignoring case.
        if (methodStr.equalsIgnoreCase("POST"))
        {
            return true;
        }
        else if (methodStr.equalsIgnoreCase("GET"))
        {
            return false;
        }
        else if (methodStr.equalsIgnoreCase("PUT"))
        {
            return true;
        }
        else if (methodStr.equalsIgnoreCase("DELETE"))
        {
            return false;
        }
        // Any method other than POST and PUT is treated as having no body.
        return false;
    }

    //--------------------------------------------------------------------------------------------
    // Utility Methods

    /**
     * Change the internal {@link #state} to <code>newState</code>. The transition is validated
     * when the INFO level is active and logged when the DEBUG level is active.
     * @param newState
     */
    private void setState(short newState)
    {
        boolean validate = isLogLevelActive(BwLogger.Severity.INFO);
        // Transitions are checked only while INFO is active. At lower log levels any newState is
        // stored as given.
        if (validate && !isValidStateTransition(this.state, newState))
        {
            String description =
                "(" + STATE_NAMES[this.state] + " to " + STATE_NAMES[newState] + ")";
            throw new IllegalStateException("Invalid state transition: " + description);
        }
        if (isLogLevelActive(BwLogger.Severity.DEBUG))
        {
            String description =
                "(" + STATE_NAMES[this.state] + " to " + STATE_NAMES[newState] + ")";
            bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "State change: " + description);
        }
        this.state = newState;
    }

    private boolean isValidStateTransition(short from, short to)
    {
        // The allowed moves are 0->1, 0->3, 1->2, 1->3, 2->3 and 3->3. DONE is reachable from
        // every state and may be re-entered, so every error path can call setState(STATE_3_DONE)
        // without throwing.
        if (from == STATE_0_INIT)
        {
            if (to == STATE_1_REQUEST_SENT_UP)
            {
                return true;
            }
            else if (to == STATE_3_DONE)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (from == STATE_1_REQUEST_SENT_UP)
        {
            if (to == STATE_2_PROCESSING_EVENTS)
            {
                return true;
            }
            else if (to == STATE_3_DONE)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (from == STATE_2_PROCESSING_EVENTS)
        {
            if (to == STATE_3_DONE)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (from == STATE_3_DONE)
        {
            if (to == STATE_3_DONE)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true if the log level of {@link #bwLog} is equal or higher to
     * <code>requiredLevel</code>.
     * @param requiredLevel
     * @return
     */
    private boolean isLogLevelActive(BwLogger.Severity requiredLevel)
    {
        // A level is active when the logger's level is at or after requiredLevel in the
        // declaration order of BwLogger.Severity.
        if (bwLog.getLogLevel().compareTo(requiredLevel) >= 0)
            return true;
        else
            return false;
    }

    private static String stackTraceToString(Throwable ex)
    {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        return stackTrace;
    }

    /**
     * Interface to be notified when an {@link XspXmlProcessor} instance is done and should be
     * disposed of.
     */
    public static interface Listener
    {
        /**
         * Notifies the implementer that <code>processor</code> is done and will be dropped.
         * @param processor
         *        the processor that notifies the listener.
         */
        public void processorDone(XspXmlProcessor processor);
    }

    /**
     * SAX handler that rebuilds the parsed document into an {@link XMLBuilder}
     */
    protected static class PayloadValidatingHandler
        extends DefaultHandler
    {
        protected XMLBuilder body = new XMLBuilder(false);

        public void reset()
        {
            this.body.reset();
        }

        @Override
        public void startDocument() throws SAXException
        { /* Do nothing */
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
            this.body.startPrefixMapping(prefix, uri);
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException
        {
            // Tags are rebuilt from the qualified name, prefix included. Namespace declarations
            // reach the builder through startPrefixMapping().
            this.body.startTag(name, attributes);
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException
        {
            this.body.append(XMLBuilder.escape(new String(ch, start, length))); // SAX hands the text unescaped
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            this.body.endTag(name);
        }

        @Override
        public void error(SAXParseException e) throws SAXParseException
        {
            // Throw away this payload
            this.body.reset();
            // Rethrowing stops the parse. validatePayload() then throws, and the caller discards
            // the payload.
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXParseException
        {
            // Throw away this payload
            this.body.reset();
            throw e;
        }

        /**
         * Warnings do not stop the parse, and the payload is kept.
         */
        @Override
        public void warning(SAXParseException e)
        {
            // Do nothing
        }
    }

    /**
     * Parses the <code>input</code> and rebuilds it as XML. The result may differ from the
     * input; an exception is thrown if the input is not well-formed XML.
     * This method uses a {@link PayloadValidatingHandler} to perform its SAX parsing.
     * @param input
     * @see PayloadValidatingHandler
     * @return See description. Always return non-null value
     */
    public String validatePayload(String input)
        throws Exception
    {
        SAXParserFactory saxFactory;

        // A reader from the pool already carries its PayloadValidatingHandler. Only when the pool
        // has none is a new namespace-aware parser built.
        XMLReader reader = xmlReadersPool.borrow();
        if (reader == null)
        {
            saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = saxFactory.newSAXParser();

            reader = parser.getXMLReader();
            PayloadValidatingHandler handler = new PayloadValidatingHandler();
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            if (isLogLevelActive(BwLogger.Severity.DEBUG))
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "Creating XML payload reader: " + reader.toString());
            }
        }
        else
        {
            if (isLogLevelActive(BwLogger.Severity.DEBUG))
            {
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "Reusing XML payload reader: " + reader.toString());
            }
        }
        // The cast holds because every reader put in this pool is created in this method with a
        // PayloadValidatingHandler as its content handler.
        PayloadValidatingHandler handler = (PayloadValidatingHandler)reader.getContentHandler();
        // Pooled readers are reused across payloads, so the handler's builder must be emptied
        // before each parse.
        handler.reset();

        StringReader stringReader = new StringReader(input);
        InputSource source = new InputSource(stringReader);
        reader.parse(source);
        // The result is rebuilt from SAX events rather than copied, so it may differ from the
        // input text (the DEBUG log below reports when it does).
        String ret = handler.body.toString();

        if (isLogLevelActive(BwLogger.Severity.DEBUG))
        {
            boolean contenChanged = !ret.equals(input);
            if (contenChanged)
            {
                String msg =
                    "XmlPacket payload validation:\n" + "\tin : " + input + "\n\t" + "out: " + ret;
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
            }
            else
            {
                String msg = "XmlPacket payload validation: content was not modified";
                bwLog.log(BwLogger.Severity.DEBUG, getLogName(), msg);
            }
        }
        if (isLogLevelActive(BwLogger.Severity.DEBUG))
        {
            bwLog.log(BwLogger.Severity.DEBUG, getLogName(), "Recycling XML payload reader: " + reader.toString());
        }
        xmlReadersPool.recycle(reader);
        return ret;
    }
}
