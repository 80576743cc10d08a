package com.belrito.xsp.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.CometEvent;
import org.apache.catalina.CometProcessor;

import com.belrito.xsp.logging.LogManager;

/**
 * The example's Comet servlet: greets the user the realm let in, logs it on the example's input
 * channel, then ends the exchange. With the echo parameter it answers in XML, for the XML
 * connector: it keeps the exchange open and echoes each XML text it reads in an echo element,
 * until &lt;bye/&gt;.
 */
public class CometGreetingServlet extends HttpServlet implements CometProcessor
{
    private static final long serialVersionUID = 1L;

    public void event(CometEvent event) throws IOException, ServletException
    {
        if (event.getEventType() == CometEvent.EventType.BEGIN)
        {
            Principal user = event.getHttpServletRequest().getUserPrincipal();
            String greeting = "comet hello " + ((user != null) ? user.getName() : "nobody");
            boolean echo = event.getHttpServletRequest().getParameter("echo") != null;
            event.getHttpServletResponse().setContentType(echo ? "text/xml" : "text/plain");
            PrintWriter writer = event.getHttpServletResponse().getWriter();
            writer.print(echo ? "<greeting>" + greeting + "</greeting>" : greeting);
            writer.flush();
            LogManager.getLogManager().getInputChannel("example").info(greeting);
            if (echo)
                return; // the exchange stays open: each XML text read is echoed, until <bye/>
        }
        else if (event.getEventType() == CometEvent.EventType.READ)
        {
            InputStream in = event.getHttpServletRequest().getInputStream();
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (in.available() > 0)
            {
                int read = in.read(buffer);
                if (read < 0)
                    break;
                bytes.write(buffer, 0, read);
            }
            String text = bytes.toString("UTF-8");
            PrintWriter writer = event.getHttpServletResponse().getWriter();
            writer.print("<echo>" + text + "</echo>");
            writer.flush();
            if (!text.trim().equals("<bye/>"))
                return;
        }
        event.close();
    }
}
