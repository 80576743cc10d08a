package com.belrito.xsp.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.CometEvent;
import org.apache.catalina.CometProcessor;

import com.belrito.xsp.logging.LogManager;

/**
 * The example's Comet servlet: greets the user the realm let in, logs it on the example's input
 * channel, then ends the exchange.
 */
public class CometGreetingServlet extends HttpServlet implements CometProcessor
{
    private static final long serialVersionUID = 1L;

    public void event(CometEvent event) throws IOException, ServletException
    {
        if (event.getEventType() == CometEvent.EventType.BEGIN)
        {
            Principal user = event.getHttpServletRequest().getUserPrincipal();
            event.getHttpServletResponse().setContentType("text/plain");
            PrintWriter writer = event.getHttpServletResponse().getWriter();
            writer.print("comet hello " + ((user != null) ? user.getName() : "nobody"));
            writer.flush();
            LogManager.getLogManager().getInputChannel("example").info("comet hello " + ((user != null) ? user.getName() : "nobody"));
        }
        event.close();
    }
}
