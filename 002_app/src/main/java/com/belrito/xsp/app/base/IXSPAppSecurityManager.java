/*
 * Derives a security parameter string from an application context.
 */
package com.belrito.xsp.app.base;

public interface IXSPAppSecurityManager
{

    public String getSecurityParam(IXSPAppContext requestContext);
  
}
