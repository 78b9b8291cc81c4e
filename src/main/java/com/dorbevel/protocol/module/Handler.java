/*
 * Serves module URLs. It joins the host and the path, strips leading slashes, and looks the result
 * up in the naming context of the current thread's context container. A byte array found there is
 * returned as a ByteArrayURLConnection; any other outcome raises IOException.
 */
package com.dorbevel.protocol.module;

import com.dorbevel.ByteArrayURLConnection;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.naming.NamingException;

/**
 * URL stream handler for the <i>module</i> protocol: the resource path is
 * looked up in the naming context of the current thread's context container.
 */
public class Handler
    extends URLStreamHandler
{
    public URLConnection openConnection(URL url)
        throws IOException
    {
        String file = url.getFile();
        if (url.getHost() != null
            && url.getHost().length()>0)
        {
            file = url.getHost().concat(file);
        }

        while (file.startsWith("/")) file = file.substring(1);

        ContextContainer container = ThreadState.getCurrentState().contextContainer;

        Object resource = null;
        try
        {
            // With no container or no context, resource stays null and falls through to the
            // not-found error.
            if (container != null
                && container.getJndiContext() != null)
                resource = container.getJndiContext().lookup(file);
        }
        catch (NamingException e)
        {
            // treated as not found
        }

        if (resource instanceof byte[])
        {
            return new ByteArrayURLConnection(url,
                (byte[])resource, 0, ((byte[])resource).length);
        }

        // Reached for a lookup failure, a missing entry or a value that is not a byte array.
        throw new IOException("Resource '/" + file + "' not found");
    }
}
