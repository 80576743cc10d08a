package com.belrito.xsp;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * <p>
 * Monitor XSP primary lifecycle events
 *   (contextInitialized and contextDestryoed) and cause appropriate interactions
 *   with the associated Jave Servlet Container to instantiate necessary
 *   XSP components.
 * </p><p>
 * This class must be declared as a listener in the {@code web.xml}.
 * </p>
 */
public class BwServletContextListener implements ServletContextListener {

  /**
   * <p>
   * <strong>contextDestroyed</strong> - Shut down the XSP communication
   *   manager stored in the servlet context.
   * </p>
   */
  @Override
  public void contextDestroyed(ServletContextEvent event) {
    ServletContext ctx = event.getServletContext();
    BwCommunicationMgr mgr = (BwCommunicationMgr) ctx.getAttribute("com.belrito.xsp.BwCommunicationMgr");
    mgr.shutdown();
  }

  /**
   * <p><strong>contextInitialized</strong> - Store the XSP control object for 
   *   communicating to the BroadWorks Application Server in the servlet
   *   context and initialize it.
   * </p>
   */
  @Override
  public void contextInitialized(ServletContextEvent event) {
    BwCommunicationMgr mgr = BwCommunicationMgr.getInstance();
    event.getServletContext().setAttribute( "com.belrito.xsp.BwCommunicationMgr", mgr );
    mgr.initialize(event.getServletContext());
  }

}
