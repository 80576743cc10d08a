package com.belrito.xsp.example;

import com.belrito.xsp.app.server.XSPAppServletContextListener;

/**
 * The context listener of the example's application built on the application framework.
 */
public class ExampleAppListener extends XSPAppServletContextListener
{
    @Override
    protected String getApplicationName()
    {
        return "xspapp";
    }
}
