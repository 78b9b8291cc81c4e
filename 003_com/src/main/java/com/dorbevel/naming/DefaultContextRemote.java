/*
 * Wraps a JNDI Context and serves the ContextRemote operations by passing each call to it. Results
 * from list and listBindings are drained into HashMaps, so callers get plain Maps instead of live
 * enumerations. lookup and createSubcontext wrap any Context they get back in a new
 * DefaultContextRemote, so nested contexts keep the same interface. storeToParent hands the whole
 * context to ArchiveContextFactory.save.
 */
package com.dorbevel.naming;

import com.dorbevel.ArchiveContextFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DefaultContextRemote implements ContextRemote {

    /**
     * Every operation delegates to this context; the constructor sets it, and it is shared with
     * whoever supplied it.
     */
    public Context context;

    public void rename(String name, String name2) throws NamingException {
        context.rename(name, name2);
    }

    /**
     * Maps each binding name to a two-element array {class name, bound object}.
     * MapNamingEnumeration reads this same shape back when its bindings flag is true. If a name
     * occurs twice, the later entry wins.
     */
    public Map listBindings(String name) throws NamingException {
        NamingEnumeration e = context.listBindings(name);
        Map v = new HashMap();

        while (e.hasMore()) {
            Binding b = (Binding) e.next();
            v.put(b.getName(), new Object[] { b.getClassName(), b.getObject() });
        }

        return v;
    }

    public void unbind(String name) throws NamingException {
        context.unbind(name);
    }

    public DefaultContextRemote(Context context) {
        this.context = context;
    }

    public void bind(String name, Object obj) throws NamingException {
        context.bind(name, obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        context.rebind(name, obj);
    }

    /**
     * Maps each name to its class-name String, the value shape MapNamingEnumeration expects when
     * its bindings flag is false.
     */
    public Map list(String name) throws NamingException {
        NamingEnumeration e = context.list(name);
        Map v = new HashMap();

        while (e.hasMore()) {
            NameClassPair p = (NameClassPair) e.next();
            v.put(p.getName(), p.getClassName());
        }

        return v;
    }

    public ContextRemote createSubcontext(String name) throws NamingException {
        return new DefaultContextRemote(context.createSubcontext(name));
    }

    /**
     * Only Context results are wrapped; any other looked-up value is returned unchanged.
     */
    public Object lookup(String name) throws NamingException {
        Object ret = context.lookup(name);
        if (ret instanceof Context)
            return new DefaultContextRemote((Context) ret);
        return ret;
    }

    public void storeToParent() throws NamingException {
        try {
            ArchiveContextFactory.save(context);
        } catch (IOException e) {
            // Only the IOException's message is carried into the NamingException, not the
            // exception itself.
            throw new NamingException("IO Error: " + e.getMessage());
        }

    }

    public void destroySubcontext(String name) throws NamingException {
        context.destroySubcontext(name);
    }
}
