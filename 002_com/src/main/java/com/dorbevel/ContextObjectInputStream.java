/*
 * Object input stream tied to a web application container, giving deserialized objects access to
 * that container, its component naming context and its environment context. The component context
 * is fetched once in the constructor, while the environment context is requested from the
 * container on each call.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Deserializes objects that need context info.
 */
public class ContextObjectInputStream extends HomeObjectInputStream
{
    private WebAppContext container;
    
    private Context jndiContext;
    
    public ContextObjectInputStream( InputStream input, WebAppContext container ) throws IOException
    {
        super( input, container.getPrincipalsPath() );
        this.container = container;
        this.jndiContext = container.getApplication().getComponentContext();
    }
    
    public Context getInitialContext()
    {
        return jndiContext;
    }

    public WebAppContext getContainer()
    {
        return container;
    }

    public Context getEnvironmentContext()
    {
        try
        {
            return container.getEnvironmentContext();
        }
        
        catch( NamingException e )
        {
            // A naming failure is reported as null rather than thrown, so callers must check for
            // null.
            return null;
        }
    }
}
