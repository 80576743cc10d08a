package com.belrito.xsp.io.http;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.platform.DefaultBwLogger;
import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * The HttpConnection class sends an HTTP post request to a URL location.
 */
public class XSPHTTPConnection {
  
  /**
   * The line seperator.
   */
  private static final String LINE_SEP = System.getProperty("line.separator", "\n");

  /**
   * Infinite read buffer.
   */
  private static final int INFINITE_READ_BUFFER_SIZE = -1;

  /**
   * The result string we return on any successful send.
   */
  public static final String SUCCESSFUL_RESULT = "Connection to remote server successfully achieved";

  /**
   * The Error message we use for HTTP IO exceptions.
   */
  private static final String IO_ERROR_MSG = "Server returned HTTP response code:";

  /**
   * The default Timemout value.
   */
  private static final int DEFAULT_READ_TIMEOUT = 30000;

  /**
   * The default Connection Timemout value.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT = 30000;

  /**
   * The Log signature.
   */
  private static final String SIGNATURE = "HTTPConnection";

  /**
   * Handle to logging object.
   */
  private BwLogger logger;

  /**
   * The HTTP connection wrapped inside the object.
   */
  private HttpURLConnection httpConnection = null;

  /**
   * The HTTP request method.
   */
  private String requestMethod = null;

  /**
   * The URL connection.
   * 
   */
  private URL httpURL;

  /**
   * The string Buffer that retrieves the response content.
   */
  private StringBuffer responseContent;

  /**
   * Flag to specify if the connection has been requested to terminate.
   */
  private boolean stopRequested;

  /**
   * Flag to specify if connection request has occurred.
   */
  private boolean connectionOccurred;

  /**
   * Read timeout value in milli seconds, the amount of time to wait until the
   * data becomes availble to the read operation.
   */
  private int readTimeout = DEFAULT_READ_TIMEOUT;

  /**
   * Connection timeout value in milli seconds, the amount of time to wait until
   * a connection is established.
   */
  private int connectionTimeout = DEFAULT_CONNECT_TIMEOUT;

  /**
   * Local repository where certificates are saved when downloaded from web server.
   */
  private String certificatesRepository;

  /**
   * File path for which the requested binary is saved.
   */
  private String downloadPath;

  /* The key store used to authenticate remote sites */
  private KeyStore ks = null;

  /* The HTTP request content to be written to HTTP Output stream */
  private byte[] content = null;

  /* The HTTP request content type to be written to HTTP Headers */
  private String contentType = null;

  /**
   * If the URL connected returned a redirect to another address, if
   * this flag is set to true, the connection will follow the redirect.
   */
  private boolean followRedirect = false;

  /**
   * Max read buffer size defaulted to unlimited.
   */
  private int maxReadBufferSize = INFINITE_READ_BUFFER_SIZE;

  /**
   * String that holds the cookies setting to server during connection.
   */
  private String cookies = null;

  /**
   * Returns the URL of the connection.
   * 
   * @return The URL of the connection..
   */
  public URL getURL() {
    return this.httpURL;
  }

  /* String that holds the http connection address accepted. */
  private String httpConnectionAddress = null;

  /**
   * Returns the HTTPConnextionAdress used.
   * 
   * @return httpConnectionAddress The connection address used for successful
   *         connection.
   */
  public String getHTTPConnectionAddress() {
    return this.httpConnectionAddress;
  }

  /* Number of attempts for successful connection */
  private int numAttemptsForSuccessfulConnect = 1;

  /**
   * Returns the Number of attempts tried for successful creation of connection.
   * 
   * @return The number of attempts for successful connection.
   */
  public int getNumAttemptsForSuccessfulConnect() {
    return numAttemptsForSuccessfulConnect;
  }

  /**
   * Sets the Content Type of the HTTP request, this is converted to the HTTP
   * header.
   * 
   * @param type The HTTP header setting.
   */
  public void setContentType(String type) {
    this.contentType = type;
  }

  /**
   * Sets the Content of the HTTP request, this is converted to the HTTP writer.
   * 
   * @param c The content.
   */
  public void setContent(byte[] c) {
    content = c;
  }

  /**
   * Returns the created URL connection to the remote server. This method is
   * used by the classes that are derived from the HTTPConnection class and the
   * Connection instance can be used to customize the process if needed.
   * 
   * @return Returns the URL connection.
   */
  public URLConnection getConnection() {
    return httpConnection;
  }

  /**
   * If a connection attempt to the remote host has occurred.
   * 
   * @return Returns true if so, else false.
   */
  public boolean connectionOccurred() {
    return this.connectionOccurred;
  }

  /**
   * Constructor method for the class.
   * 
   * @param site HTTP address of the remote server.
   * @param followRedirect if a connection was redirected, then this flag
   *            specifies if the connection should be used for the redirected
   *            site.
   * @param logger_ The logger object for logging.
   * @throws MalformedURLException not of the form <protocol>://<host>/<page>.
   */
  public XSPHTTPConnection(String site, boolean followRedirect, BwLogger logger_) throws MalformedURLException {
    this.followRedirect = followRedirect;
    // we assume if the site string that was passed in does not
    // have "://" as part of the string, the user does not want
    // to specify a protocol and we default to "http:"
    if (site.indexOf("://") == -1) {
      this.httpURL = new URL("http", site, "");
    } else {
      this.httpURL = new URL(site);
    }
    this.responseContent = new StringBuffer();
    this.stopRequested = false;
    this.connectionOccurred = false;
    this.logger = logger_;
    this.certificatesRepository = null;
  }

  /**
   * Constructor method for the class.
   * 
   * @param url HTTP address of the remote server.
   * @param logger_ The logger object for logging.
   * @throws MalformedURLException not of the form <protocol>://<host>/<page>.
   */
  public XSPHTTPConnection(URL url, BwLogger logger_) throws MalformedURLException {
    this(url, false, logger_);
  }

  /**
   * Constructor method for the class.
   * 
   * @param url HTTP address of the remote server.
   * @param followRedirect if a connection was redirected, then this flag
   *            specifies if the connection should be used for the redirected
   *            site.
   * @param logger_ The logger object for logging.
   * @throws MalformedURLException not of the form <protocol>://<host>/<page>.
   */
  public XSPHTTPConnection(URL url, boolean followRedirect, BwLogger logger_) throws MalformedURLException {
    this.followRedirect = followRedirect;
    this.httpURL = url;
    this.responseContent = new StringBuffer();
    this.stopRequested = false;
    this.connectionOccurred = false;
    this.logger = logger_;
    this.certificatesRepository = null;
  }

  /**
   * Constructor method for the class.
   * 
   * @param url HTTP address of the remote server.
   * @param certificatesRepository Local repository where certificates are saved
   *            when downloaded from web server.
   * @param followRedirect if a connection was redirected, then this flag
   *            specifies if the connection should be used for the redirected
   *            site.
   * @param logger_ The logger object for logging.
   * @throws MalformedURLException not of the form <protocol>://<host>/<page>.
   */
  public XSPHTTPConnection(URL url, String certificatesRepository, boolean followRedirect, BwLogger logger_) throws MalformedURLException {
    this.followRedirect = followRedirect;
    this.httpURL = url;
    this.responseContent = new StringBuffer();
    this.stopRequested = false;
    this.connectionOccurred = false;
    this.logger = logger_;
    this.certificatesRepository = certificatesRepository;
    File file = new File(this.certificatesRepository);
    try {
      ks = KeyStore.getInstance("JKS"); // JKS keeps certificates stored with an empty password readable without one
      if (file.exists()) {
        FileInputStream in = null;
        try {
          in = new FileInputStream(this.certificatesRepository);
          ks.load(in, null);
        } finally {
          if (in != null) {
            in.close();
          }
        }
      } else {
        ks.load(null, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Constructor method for the class.
   * 
   * @param url HTTP address of the remote server.
   * @param certificatesRepository Local repository where certificates are saved
   *            when downloaded from web server.
   * @param logger_ The logger object for logging.
   * @throws MalformedURLException not of the form <protocol>://<host>/<page>.
   */
  public XSPHTTPConnection(URL url, String certificatesRepository, BwLogger logger_) 
    throws MalformedURLException {
    this(url, certificatesRepository, false, logger_);
  }

  /**
   * Sets the request method for the HTTP CLASS.
   * 
   * @param reqMethod The HTTP request method.
   */
  public void setRequestMethod(String reqMethod) {
    this.requestMethod = reqMethod;
  }

  /**
   * Requests that the connection stops processing.
   */
  public void stopRequested() {
    this.stopRequested = true;
  }

  /**
   * Sets the max read buffer size.
   * 
   * @param maxReadBufferSize_ max read buffer size to set
   */
  public void setMaxReadBufferSize(int maxReadBufferSize_) {
    maxReadBufferSize = maxReadBufferSize_;
  }
  
  /**
   * Tries a connection to the remote host using the resolved IP addresses.
   * 
   * @param connectionTimeout Number of milli seconds for connection time out.
   * @return The connected XSPHTTPConnection object.
   * @throws MalformedURLException no protocol could be found, or the protocol
   *             handler could not be found, or if the version is not supported.
   * @throws Exception if DNS lookup fails or no address could be connected.
   */
  public synchronized XSPHTTPConnection tryConnection(int connectionTimeout)
      throws MalformedURLException, Exception {
    
    return tryConnection(connectionTimeout, false);
  }

  /**
   * Tries a connection to the remote host, optionally using the host names
   * of the resolved addresses.
   * 
   * @param connectionTimeout Number of milli seconds for connection time out.
   * @param useHostname true to connect by host name instead of IP address.
   * @return The connected XSPHTTPConnection object.
   * @throws MalformedURLException no protocol could be found, or the protocol
   *             handler could not be found, or if the version is not supported.
   * @throws Exception if DNS lookup fails or no address could be connected.
   */
  public synchronized XSPHTTPConnection tryConnection(int connectionTimeout, boolean useHostname)
      throws MalformedURLException, Exception {
    
    return tryConnection(connectionTimeout, useHostname, false);
  }

  /**
   * Tries a connection to each resolved address of the remote host until one
   * succeeds.
   * 
   * @param connectionTimeout Number of milli seconds for connection timeout.
   * @param useHostname true to connect by host name instead of IP address.
   * @param loadBalancingEmulation true to shuffle the resolved addresses.
   * @return The XSPHTTPConnection object to the remote server if successful.
   * @throws MalformedURLException no protocol could be found, or the protocol
   *             handler could not be found, or if the version is not supported
   * @throws Exception if DNS lookup fails or no address could be connected.
   */
  public synchronized XSPHTTPConnection tryConnection(int connectionTimeout, 
      boolean useHostname, boolean loadBalancingEmulation)
      throws MalformedURLException, Exception {
  
    InetAddress[] addresses = (InetAddress[]) null;
    try {
      addresses = InetAddress.getAllByName(httpURL.getHost());
      if (addresses == null) {
        throw new DnsLookupException("DNS lookup problem: " + httpURL.getHost());
      }
    } catch (Exception e) {
      throw new DnsLookupException("DNS lookup problem: " + httpURL.getHost());
    }

    if (loadBalancingEmulation && addresses.length > 1) {
      Collections.shuffle(Arrays.asList(addresses));
    }

    for (int i = 0; i < addresses.length; i++) {
      String subAddress = addresses[i].getHostAddress().toString();
      String subHostname = "";
      if (useHostname) {
        InetAddress hostname;

        try {
          hostname = InetAddress.getByName(subAddress);
          if (hostname == null) {
            throw new DnsLookupException("DNS lookup problem: " + httpURL.getHost());
          }
        } catch (Exception e) {
          throw new DnsLookupException("DNS lookup problem: " + httpURL.getHost());
        }
        subHostname = hostname.getHostName().toString();
      }
      // Create a new url with the ip address
      URL url;

      if (useHostname) {
        url = new URL(httpURL.getProtocol(), subHostname, httpURL.getPort(), httpURL.getFile());
      } else {
        url = new URL(httpURL.getProtocol(), subAddress, httpURL.getPort(), httpURL.getFile());
      }

      XSPHTTPConnection connection;
      if (this.certificatesRepository != null) {
        connection = new XSPHTTPConnection(url, this.certificatesRepository, true, 
            this.logger);
      } else {
        connection = new XSPHTTPConnection(url, true, this.logger);
      }

      String connectionResult = connection.connect(connectionTimeout);
      if (connectionResult.equals(XSPHTTPConnection.SUCCESSFUL_RESULT)) {
        // Store the address being used into the connection
        connection.httpConnectionAddress = (useHostname ? subHostname : subAddress);
        connection.numAttemptsForSuccessfulConnect = i + 1;

        return connection;
      } else {
        String msg = "Connection returned: " + connectionResult;
        this.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, msg);
      }
    }

    throw new ConnectException("Unable to connect to remote host");
  }

  /**
   * Connects to the remote host. The method returns the Error message if any
   * errors occur during connection, else the SUCCESS message, which is
   * "Connection to remote server successfully achieved".
   * 
   * @param timeout Number of milli seconds for connection and read timeout.
   * @return The connection result message.
   */
  public String connect(int timeout) {

    String connectionResult = SUCCESSFUL_RESULT;

    try {
      setTimeout(timeout, timeout);
      this.createConnection();
    } catch (ConnectException connEx) {
      connectionResult = "Unable to connect to remote server";
    } catch (FileNotFoundException fnfEx) {
      connectionResult = "Invalid path in URL";
    } catch (SocketTimeoutException e) {
      connectionResult = "Connection timed out";
    } catch (IOException ioe) {
      // TBD: There is a limitation here ! When
      // the code inspects the error message to try to deduce
      // the HTTP Error code from the remote server, if the Error
      // message has changed this code breaks and generates "Major Communication
      // error".
      // Unfortunately, this is the best way to get the HTTP error code. It
      // appears the API throws an IO exception
      // when the HTTP error code is 404 or 500.
      String msg = ioe.getMessage();
      if (msg != null) {
        int index = msg.indexOf(XSPHTTPConnection.IO_ERROR_MSG);
        if (index >= 0) {
          index += XSPHTTPConnection.IO_ERROR_MSG.length();
          int endIdx = msg.indexOf(' ', index + 1);
          connectionResult = "Communication error"
              + " to remote server. " + XSPHTTPConnection.IO_ERROR_MSG
              + msg.substring(index, endIdx);
        } else {
          connectionResult = "Major communication error to remote server. Unknow error code.";
        }
      } else {
        connectionResult = "Exception caught while connecting to " + "remote server: " 
          + ioe.getClass().getName();
      }
    } catch (Exception e) {
      connectionResult = "Exception caught while connecting to "
          + "remote server: " + e.getMessage();
    }

    return connectionResult;
  }

  /**
   * Creates connection to the remote host and sends in the message, retrieving
   * the response from the remote server.
   * 
   * @throws MalformedURLException no protocol could be found, or
   *             the protocol handler could not be found, or if
   *             the version is not supported
   * @throws Exception The HttpConnection encountered an error creating the
   *             connection.
   */

  public synchronized void createConnection() throws MalformedURLException, IOException, Exception {
    boolean done = false;
    int attempts = 0;
    while (!done && attempts++ < 3) {
      URLConnection connection = null;
      try {
        this.connectionOccurred = true;
        connection = this.httpURL.openConnection();

        if (connection instanceof HttpURLConnection) {
          String msg = "HTTP connected...";
          this.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, msg);
          connection.setConnectTimeout(this.connectionTimeout);
          connection.setReadTimeout(this.readTimeout);
          this.httpConnection = (HttpURLConnection) connection;

          // False value will not follow the redirected url, while true will
          this.httpConnection.setInstanceFollowRedirects(this.followRedirect);

          this.httpConnection.setUseCaches(false);
          this.httpConnection.setRequestProperty("User-Agent", "Broadworks HTTP Agent");

          // set cookies if it is set by the user
          if (this.cookies != null) {
            this.httpConnection.setRequestProperty("Cookie", this.cookies);
          }

          if (this.stopRequested) {
            return;
          }

          if ((connection instanceof HttpsURLConnection) || (connection instanceof HttpsURLConnectionOldImpl)) {
            String msg2 = "SSL connection detected: " + connection.getClass().getSimpleName();
            this.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, msg2);
            SSLContext sc = SSLContext.getInstance("SSL");
            TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509");
            tm.init(ks);
            if (connection instanceof HttpsURLConnection) {
              sc.init(null, tm.getTrustManagers(), new SecureRandom());
              HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
              httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
              httpsConnection.setHostnameVerifier(new MyHostnameVerifier());
            } else {
              sc.init(null, tm.getTrustManagers(), new SecureRandom());
              HttpsURLConnectionOldImpl httpsConnection = (HttpsURLConnectionOldImpl) connection;
              httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
              httpsConnection.setHostnameVerifier(new MyOldHostnameVerifier());
            }
          }

          if (requestMethod != null) {
            httpConnection.setRequestMethod(requestMethod);
          }

          if (this.content != null) {
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-type", this.contentType);
            PrintStream out = new PrintStream(httpConnection.getOutputStream());
            out.write(this.content);
            out.flush();
            out.close();
          }

          String contentType = httpConnection.getContentType();

          if (contentType != null && contentType.equalsIgnoreCase("application/binary")
              && (this.downloadPath != null && this.downloadPath.trim().length() > 0)) {
            BufferedInputStream ins = new BufferedInputStream(httpConnection.getInputStream());
            FileOutputStream out = null;
            try {
              out = new FileOutputStream(this.downloadPath.trim());
              byte[] buf = new byte[2048];
              int amountRead = 0;
              int len;
              while ((len = ins.read(buf)) != -1) {
                if (this.stopRequested) {
                  return;
                } else if (maxReadBufferSize != INFINITE_READ_BUFFER_SIZE && amountRead > maxReadBufferSize) {
                  out.close();
                  new File(this.downloadPath.trim()).delete();
                  throw new IOException("Read buffer size exceeded");
                } else {
                  out.write(buf, 0, len);
                  amountRead += len;
                }
              }
              done = true;
            } finally {
              if (out != null) {
                out.close();
              }
              ins.close();
            }
          } else {
            BufferedReader inr = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            String line;
            int amountRead = 0;
            this.responseContent = new StringBuffer();
            while ((line = inr.readLine()) != null) {
              if (this.stopRequested) {
                inr.close();
                return;
              } else if (maxReadBufferSize != INFINITE_READ_BUFFER_SIZE && amountRead > maxReadBufferSize) {
                inr.close();
                throw new IOException("Read buffer size exceeded");
              } else {
                amountRead += line.length();
                this.responseContent.append(line);
                this.responseContent.append(LINE_SEP);
              }
            }
            inr.close();
            done = true;
          }
        } else {
          throw new MalformedURLException("Protocol missing or not \"http://\"");
        }
      } catch (SSLHandshakeException hsEx) {
        String msg = "Trying to register foreign certificate...";
        this.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, msg);
          
        if (this.certificatesRepository == null) {
          throw hsEx;
        }
          
        HttpsCerticateUploadManager certMgr = new HttpsCerticateUploadManager();

        // Get the port number and default port from URL.
        int port = this.httpURL.getPort();
          
        if (port == -1) {
          port = this.httpURL.getDefaultPort();
        }
            
        ks = certMgr.extractAndAddCertificates(this.httpURL.getHost(), port, this.certificatesRepository);
      } finally {
        if (connection instanceof HttpURLConnection) {
          ((HttpURLConnection) connection).disconnect();
        }
      }

    }
    if (!done) {
      throw new SSLHandshakeException("SSL handshake failed after importing certificates");
    }
    return;
  }

  /**
   * Returns the HTTP response code from the HTTP connection.
   * 
   * @return The HTTP response code.
   * @throws IOException HTTP error
   */
  public int getResponseCode() throws IOException {
    return httpConnection.getResponseCode();
  }

  /**
   * Returns the HTTP response message from the HTTP connection.
   * 
   * @return The HTTP response message.
   * @throws IOException HTTP error
   */
  public String getResponseMessage() throws IOException {
    return httpConnection.getResponseMessage();
  }

  /**
   * If the HTTP response code is between 200 and 299, else false.
   * 
   * @return Returns true if so, else false.
   */
  public boolean wasSuccessful() {
    try {
      if (httpConnection != null && httpConnection.getResponseCode() >= 200 && httpConnection.getResponseCode() <= 299) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the response content from the HTTP connection.
   * 
   * @return The response content.
   */
  public String getContent() {
    return responseContent.toString();
  }

  /**
   * Returns the response content type from the HTTP connection.
   * 
   * @return The response content type.
   */
  public String getContentType() {
    if (httpConnection == null) {
      return null;
    } else {
      return httpConnection.getContentType();
    }
  }

  /**
   * Sets the timeout values.
   * 
   * @param readTimemout Number of milli seconds for socket read timeout.
   * @param connectionTimeout Number of milli seconds specifying the Connection time out.
   */
  public void setTimeout(int readTimemout, int connectionTimeout) {
    this.readTimeout = readTimemout;
    this.connectionTimeout = connectionTimeout;
  }

  /**
   * Sets the path for which the binary is to be downloaded.
   * 
   * @param downloadPath
   */
  public void setDownloadPath(String downloadPath) {
    this.downloadPath = downloadPath;
  }

  /**
   * Returns the download path.
   * 
   * @return The download path.
   */
  public String getDownloadPath() {
    return downloadPath;
  }

  /**
   * Returns all the cookies from the response as a map of cookie names to
   * cookie values.
   * 
   * @return All the cookies from respons
   */
  public HashMap<String, String> getCookies() {

    // the return value
    HashMap<String, String> result = new HashMap<String, String>();

    // variables
    String headerName = null;

    // Note that we skip the first header as it returns the Response Code
    for (int i = 1; (headerName = httpConnection.getHeaderFieldKey(i)) != null; i++) {
      if (headerName.equalsIgnoreCase("Set-Cookie")) {
        String cookie = httpConnection.getHeaderField(i);
        if (cookie != null) {
          StringTokenizer tokenizer = new StringTokenizer(cookie, ",");
          while (tokenizer.hasMoreTokens()) {
            cookie = tokenizer.nextToken();
            if (cookie.contains(";")) {
              cookie = cookie.substring(0, cookie.indexOf(';'));
            }
            // Skip fragments without a name, e.g. the rest of an Expires date split at its comma
            if (cookie.indexOf("=") < 0) {
              continue;
            }
            String cookieName = cookie.substring(0, cookie.indexOf("=")).trim();
            String cookieValue = cookie.substring(cookie.indexOf("=") + 1).trim();
            result.put(cookieName, cookieValue);
          }

        }
      }
    }
    return result;
  }

  /**
   * Sets Cookies.
   * 
   * @param cookies Cookies to set.
   */
  public void setCookies(HashMap<String, String> cookies) {

    // variables
    String cookieString = "";

    Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry<String, String> cookie = it.next();
      cookieString = cookieString.concat(cookie.getKey() + "=" + cookie.getValue() + ";");
    }

    if (cookieString.length() != 0) {
      this.cookies = cookieString;
    }
  }

  public class MyHostnameVerifier implements HostnameVerifier {
    /*
     * (non-Javadoc)
     * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
     */
    public boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
  }

  public class MyOldHostnameVerifier implements com.sun.net.ssl.HostnameVerifier {
    /*
     * (non-Javadoc)
     * @see com.sun.net.ssl.HostnameVerifier#verify(java.lang.String, java.lang.String)
     */
    public boolean verify(String string, String string1) {
      return true;
    }
  }

  /**
   * Method used for unit testing only.
   * @param args Arguments passed to main function at startup
   */
  public static void main(String[] args) {
    try {
      System.err.println(new Date());
      XSPHTTPConnection httpConnection = new XSPHTTPConnection("http://www.cnn.com", false, new DefaultBwLogger(BwLogger.Severity.TRACE));

      httpConnection.createConnection();
      System.err.println("Done: " + new Date());
    } catch (Exception e) {
      System.err.println(new Date() + " Exception: " + e);
    }
  }
}
