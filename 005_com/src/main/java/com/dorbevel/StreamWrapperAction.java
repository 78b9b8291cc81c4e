/*
 * The stream's type picks the wrapper. Anything that is not an InputStream is cast to
 * OutputStream, so passing any other kind of object fails with ClassCastException inside run.
 */
package com.dorbevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

/**
 * Privileged action that wraps the given input or output stream in the
 * matching RMI object stream. */
class StreamWrapperAction implements PrivilegedExceptionAction
{
    private Object stream;
    private RMIConnection context;

    public StreamWrapperAction(Object stream, RMIConnection ctx)
    {
        this.stream = stream;
        this.context = ctx;
    }

    public Object run()
        throws Exception
    {
        try
        {
            if(stream instanceof InputStream)
                return new RmiObjectInputStream((InputStream) stream, context);
            else
                return new RemoteObjectOutputStream((OutputStream) stream, context);
        }
        catch(Throwable t)
        {
            // Checked and runtime exceptions pass through unchanged. Errors are rethrown as a
            // RuntimeException that carries only the original's text.
            if(t instanceof Exception)
                throw (Exception) t;
            else
                throw new RuntimeException(t.toString());
        }
    }
}
