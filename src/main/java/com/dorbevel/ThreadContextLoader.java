/*
 * Acts as a class loader that holds no classes itself and forwards every class and resource
 * request to a loader chosen at call time. The choice is made from the calling thread's
 * ThreadState, in order: the context container's loader, then the class loader from the
 * transaction owner's application config, then the server's default application loader, then this
 * class's own loader. Nothing is cached, so one instance can resolve the same name differently per
 * thread and over time.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

public class ThreadContextLoader
    extends ClassLoader
{
    private ApplicationServer server;

    protected Class loadClass(String name, boolean t)
    throws ClassNotFoundException
    {
        // The resolve flag is ignored and no parent delegation happens; the chosen loader both
        // loads and initializes the class.
        return Class.forName(name, true, currentContextLoader());
    }

    public Class findClass(String name)
    throws ClassNotFoundException
    {
        return Class.forName(name, true, currentContextLoader());
    }

    public URL findResource(String name)
    {
        // A leading slash is stripped because ClassLoader resource names are given without one, so
        // "/a.txt" and "a.txt" resolve alike.
        if (name.startsWith("/"))
            name = name.substring(1);

        return currentContextLoader().getResource(name);
    }

    public Enumeration findResources(String name)
    throws IOException
        {
            if (name.startsWith("/"))
                name = name.substring(1);

            return currentContextLoader().getResources(name);
        }


    /*
    Returns the classloader of the current context for this thread.
    */
    public ClassLoader currentContextLoader()
{
    ThreadState    state = ThreadState.getCurrentState();
    ContextContainer  cont = state.getContextContainer();

    // The first loader found in the fallback order wins; a container without a loader falls
    // through to the transaction check.
    if (cont!=null && cont.getClassLoader()!=null)
        return cont.getClassLoader();
    else
        if (state.transactionContext!=null &&
            state.transactionContext.owner.application!=null)
        {
            return state.transactionContext.owner.application.getTransactionConfig().getClassLoader();
        }
        else
            return (server!=null?
                ( (server.getDefaultApplication() != null)? server.getDefaultApplication().getClassLoader() : getClass().getClassLoader()) :
                getClass().getClassLoader());
        }

    public String toString()
    {
        // The text reflects the calling thread's state at the moment it is built.
        return "[ThreadContextLoader, current context: "+currentContextLoader()+"]";
    }

    public ThreadContextLoader(ApplicationServer server)
    {
        this.server = server;
    }
}
