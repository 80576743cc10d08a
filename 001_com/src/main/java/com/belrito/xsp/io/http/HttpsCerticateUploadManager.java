package com.belrito.xsp.io.http;

import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.Certificate;

/**
 * This class extracts Certificate/s from a HTTPS site.
 */
public class HttpsCerticateUploadManager {
  /**
   * This is the main method to test the functionality of
   * this class. USed for testing only.
   * 
   * @param args Arguments passed to main function at startup
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {

    HttpsCerticateUploadManager s = new HttpsCerticateUploadManager();
    
    String site = "192.168.13.189";
    int port = 443;
    String keyStore = "d:/test";
  
     s.extractAndAddCertificates(site, port, keyStore);
  }

  /**
   * This method extracts the certificate/s from the 
   * URL/host specified and adds the certificate/s to a file.
   * 
   * @param site The URL to connect to and extract the certificate.
   * @param port The port number to use when connecting to the site.
   * @param keyStoreFilePath The path to the file where keystore is stored.
   * @return The keystore where the certificates are added, or null on failure.
   */
  public KeyStore extractAndAddCertificates(String site, int port, String keyStoreFilePath) {

    SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    createTrustALLManager();
     
    KeyStore ks = null;
   
    X509Certificate[] xc = null;
    try {
      xc = getServerCert(site, port);
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    try {
      ks = KeyStore.getInstance("JKS"); // the type XSPHTTPConnection reads; PKCS12 loses entries read without a password
      File file = new File(keyStoreFilePath);
      if (file.exists()) {
        FileInputStream in = null;
        try {
          in = new FileInputStream(keyStoreFilePath);
          ks.load(in, null);
        } finally {
          if (in != null) {
            in.close();
          }
        }
      } else {
        ks.load(null, null);
      }

      for (int i = 0; i < xc.length; i++) {
        this.addToKeyStore(ks, xc[i].getPublicKey().toString(), xc[i]);
      }
      FileOutputStream out = null;
      try {
        out = new FileOutputStream(keyStoreFilePath);
        ks.store(out, new char[0]);
      } finally {
        if (out != null) {
          out.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("extractAndAddCertificates(): Exception: " + e.toString() + "\n" + e.getMessage());
      return null;
    }
    return ks;
  }

  /**
   * Create Trust mgr for Https connection. Security is
   * Bypassed.
   */
  public void createTrustALLManager() {
    try {
      // Create a trust manager that does not validate certificate chains
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, this.trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
    }
  }

  /**
   * This Trust manager accepts any certificate / or does not check.
   */
  private TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }

    public boolean isClientTrusted(X509Certificate[] certs) {
      return true;
    }

    public boolean isServerTrusted(X509Certificate[] certs) {
      return true;
    }

  } };

  /**
   * Opens a connection to the host and exctracts the Certificate from the web server. This
   * compliments the Trust Managers by outputting and accepting the Certificate from the server.
   * @param hostname The hostname to connect to and extract the certificate.
   * @param port The port number to use when connecting to the URL.
   * @return The server certificate, or null on failure.
   */
  public X509Certificate[] getServerCert(String hostname, int port) {
    X509Certificate[] serverCerts = null;
    SSLSocket socket = null;
    try {
      SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
      socket = (SSLSocket) factory.createSocket(hostname, port);
      socket.startHandshake();
      // getPeerCertificateChain() and the javax.security.cert classes are no longer supported.
      Certificate[] chain = socket.getSession().getPeerCertificates();
      serverCerts = java.util.Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    } catch (Exception e) {
      System.out.println("getServerCert(): Exception: " + e.toString() + "\n" + e.getMessage());
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (java.io.IOException e) {
        }
      }
    }

    return serverCerts;
  }

  /**
   * Converts the certificate & alias to X509 format and adds to the
   * repository.
   * @param keystore The keystore where the certificate is added.
   * @param alias	The alias to use to store the certificate.
   * @param cert	The certificate to add to the keystore.
   * @throws Exception
   */
  public void addToKeyStore(KeyStore keystore, String alias, Certificate cert) throws Exception {

    ByteArrayInputStream b = new ByteArrayInputStream(cert.getEncoded());
    java.security.cert.Certificate xcert1 = null;
    CertificateFactory cf_factory = CertificateFactory.getInstance("X.509");
    while (b.available() > 0) {
      xcert1 = cf_factory.generateCertificate(b);
    }
    keystore.setCertificateEntry(alias, xcert1);
  }
}
