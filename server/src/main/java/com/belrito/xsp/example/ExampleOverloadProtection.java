package com.belrito.xsp.example;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.belrito.xsp.app.base.IXSPAppContext;
import com.belrito.xsp.app.server.XSPAppBaseOverloadProtection;

/**
 * The example application's overload filter: one counter for all its requests, limited to
 * bwOverload.webapp.globalTransactionLimit a period.
 */
public class ExampleOverloadProtection extends XSPAppBaseOverloadProtection
{
    private TransactionCounter counter;

    @Override
    public void init(FilterConfig config) throws ServletException
    {
        super.init(config);
        counter = new TransactionCounter("xspapp", ((IXSPAppContext) config.getServletContext().getAttribute("XSPAppContext"))
            .getResourceConfiguration().getIntegerOption("bwOverload.webapp.globalTransactionLimit", 100));
    }

    @Override
    protected boolean pegTransactionCounter(HttpServletRequest request, HttpServletResponse response)
    {
        return !counter.peg(request.getRequestURI()); // peg answers true past the limit
    }
}
