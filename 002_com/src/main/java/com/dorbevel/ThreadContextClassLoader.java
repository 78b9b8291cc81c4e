/*
 * Class loader whose lookups go to a loader chosen per call from the current thread's state.
 * getActiveLoader picks the context container's loader first. If there is none, it uses the
 * container of the current invocation handler's owner. Failing both, it uses the default
 * container's server class loader. Resource names have one leading slash removed before
 * delegation.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/***
 * Class loader that delegates class and resource loading to the
 * loader of the current thread's context.
 */
public class ThreadContextClassLoader extends ClassLoader {
    private ApplicationServer server;

    public Class findClass(String name) throws ClassNotFoundException {
        // Resolve the class through the loader of the current thread context
        return Class.forName(name, true, getActiveLoader());
    }

    public Enumeration findResources(String name) throws IOException {
        // ClassLoader resource names have no leading slash, so "/a/b.xml" is looked up as
        // "a/b.xml".
        if (name.startsWith("/"))
            name = name.substring(1);
        return getActiveLoader().getResources(name);
    }

    public URL findResource(String name) {
        if (name.startsWith("/"))
            name = name.substring(1);
        return getActiveLoader().getResource(name);
    }

    public String toString() {
        return "[ThreadContextLoader, current context: " + getActiveLoader() + "]";
    }

    public ThreadContextClassLoader(ApplicationServer server) {
        this.server = server;
    }

    public ClassLoader getActiveLoader() {
        ThreadState ts = ThreadState.getCurrentState();

        ContextContainer app = ts.getContextContainer();
        if (app != null && app.getClassLoader() != null)
            return app.getClassLoader();

        if (ts.currentInvocation != null && ts.currentInvocation.handler != null &&
                ts.currentInvocation.handler.owner.getContainer() != null
                )
            return ts.currentInvocation.handler.owner.getContainer().getClassLoader();

        return server.getDefaultContainer().getServerClassLoader();
    }
}
