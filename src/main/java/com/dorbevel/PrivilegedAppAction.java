/*
 * Runs a DeferredHomeBinding's createHome as a PrivilegedExceptionAction, returning the created
 * home and passing any exception through.
 */
package com.dorbevel;

import java.security.PrivilegedExceptionAction;

final class PrivilegedAppAction implements PrivilegedExceptionAction
{
    final DeferredHomeBinding app;
   
    public final Object run() throws Exception
    {
        return app.createHome();
    }
   
    PrivilegedAppAction(DeferredHomeBinding app)
    {
        this.app = app;
    }
}
