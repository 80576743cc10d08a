package com.belrito.xsp;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Standard XSP Servlet Filter to restrict all access to the application
 *   based on the BroadWorks system license.
 *   <p>
 *   The following init parameters are required:
 *   <dl>
 *     <dt><code>licenseServerType</code><dd>The type of server licensing to
 *       check for. If this is empty, no checks will be performed. If this does
 *       not match the value in the license file
 *       (/usr/local/broadworks/bw_base/conf/license.txt), access will be
 *       denied.</dt>
 *   </dl>
 */
public class BwLicensingFilter implements Filter {
  
  private static final String LICENSE_FILE = 
    "/usr/local/broadworks/bw_base/conf/license.txt";
  private static final String LICENSE_SERVER_TYPE_ATTRIBUTE = 
    "licensedServerType";
  private static final String BW_LICENSE_ELEMENT = 
    "com.belrito.apm.managedservice.BWLicense";
  private static final String PARAM_LICENSE_SERVER_TYPE = "licenseServerType";
  
  
  private boolean licensed = false;
  private String licenseServerType = null;
  

  
  
  /**
   * Initialize the license filter per the Javadocs of the class.
   */
  public void init( FilterConfig filterConfig ) throws ServletException {
    BwCommunicationMgr mgr = (BwCommunicationMgr) filterConfig.getServletContext().
          getAttribute("com.belrito.xsp.BwCommunicationMgr");
    if ( mgr != null ) {
      if ( mgr.config.runningOnBroadWorks ) {
        
        File file = new File( LICENSE_FILE );
        if ( file.exists() ) {

          this.licenseServerType = 
              filterConfig.getInitParameter( PARAM_LICENSE_SERVER_TYPE );
          if ( !this.licenseServerType.isEmpty() ) {
            SAXParser parser = null;
            try {
              SAXParserFactory factory = SAXParserFactory.newInstance();
              factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
              factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
              parser = factory.newSAXParser();
              parser.parse( 
                  new File(LICENSE_FILE), 
                  new LicenseDecoder() );
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        
      }
      else {
        this.licensed = true;
      }
    }
  }

  
  /**
   * Do nothing.
   */
  public void destroy() {
    ; // Do nothing.
  }


  /**
   * Either perform the filter chain or return a 503 depending on the actual 
   *   license status of the application.
   */
  public void doFilter( 
      ServletRequest request,  
      ServletResponse response, 
      FilterChain chain) 
  throws IOException, ServletException {
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    if ( this.licensed ) {
      chain.doFilter( request, response );
    }
    else {
      httpResponse.setStatus( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
    }
  }


  
  /**
   * Internal SAX parser for XSP licensing information.
   */
  private class LicenseDecoder extends DefaultHandler {
    
    /**
     * Update internal state based on XML element information - specifically
     *   {@code BW_LICENSE_ELEMENT}.
     */
    @Override
    public void startElement( 
        String uri, 
        String localName, 
        String qName, 
        Attributes attributes )
    throws SAXException {
      if ( qName.equals( BW_LICENSE_ELEMENT ) ) {
        String licensedServerType = 
          attributes.getValue( LICENSE_SERVER_TYPE_ATTRIBUTE);
        if ( licensedServerType != null &&
             licensedServerType.equals(licenseServerType) ) {
          BwLicensingFilter.this.licensed = true;
        }
      }
    }
  
  }
  
  
}
