package com.belrito.xsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The licence filter on the platform (its base directory present) with no licence file: no
 * licence is made, so requests are refused with 503. Off the platform the example's test sees
 * them through.
 */
public class BwLicensingFilterTest
{
    /** Configuration's base directory: its presence means "on the platform". */
    private static final File BASE = new File("/usr/local/broadworks/bw_base");

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Test
    public void onThePlatformWithoutLicenceRequestsAreRefused() throws Exception
    {
        // the highest directory this test lays, removed with all below it afterwards
        File laid = BASE.exists() ? null : BASE;
        while (laid != null && !laid.getParentFile().exists())
            laid = laid.getParentFile();
        BASE.mkdirs();
        try
        {
            final BwCommunicationMgr mgr = BwCommunicationMgr.getInstance();
            final ServletContext context = proxy(ServletContext.class,
                (p, m, a) -> m.getName().equals("getAttribute") ? mgr : null);
            FilterConfig config = proxy(FilterConfig.class,
                (p, m, a) -> m.getName().equals("getServletContext") ? context : null);
            AtomicInteger status = new AtomicInteger(200);
            HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
                if (m.getName().equals("setStatus"))
                    status.set((Integer) a[0]);
                return null;
            });
            AtomicBoolean passed = new AtomicBoolean();

            BwLicensingFilter filter = new BwLicensingFilter();
            filter.init(config);
            filter.doFilter(proxy(ServletRequest.class, (p, m, a) -> null), response, (q, r) -> passed.set(true));

            assertFalse(passed.get());
            assertEquals(503, status.get());
        }
        finally
        {
            for (File dir = BASE; laid != null && dir.delete() && !dir.equals(laid); dir = dir.getParentFile())
            {
                // removed
            }
        }
    }
}
