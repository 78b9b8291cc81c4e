/*
 * Client-side Context built on a ContextRemote, forwarding every supported operation to remote.
 * Each RemoteException becomes a NamingException whose message starts with "Communication error".
 * Map results from list and listBindings are wrapped in MapNamingEnumeration; its flag picks
 * NameClassPair or Binding elements. lookup and createSubcontext wrap a returned ContextRemote in
 * a new RemoteContext, so walking into subcontexts goes through the same conversion. The
 * environment methods keep no state at all.
 */
package com.dorbevel.naming;

import com.dorbevel.BaseContext;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class RemoteContext extends BaseContext {

    /**
     * The target of all forwarded calls; the constructor sets it and nothing here replaces it.
     */
    public ContextRemote remote;

    public void rename(String name, String name2) throws NamingException {
        try {
            remote.rename(name, name2);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    /**
     * The flag true makes MapNamingEnumeration build Binding objects. That requires each map value
     * to be an Object[] of {class name, object}, such as the arrays
     * DefaultContextRemote.listBindings builds.
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
        try {
            return new MapNamingEnumeration(remote.listBindings(name), true);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    public void close() {
    }

    /**
     * A fresh empty Hashtable on each call, so entries put into it are not kept or seen by later
     * calls.
     */
    public Hashtable getEnvironment() {
        return new Hashtable();
    }

    public void unbind(String name) throws NamingException {
        try {
            remote.unbind(name);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    /**
     * Nothing is stored, so this always returns null, as addToEnvironment does.
     */
    public Object removeFromEnvironment(String propName) {
        return null;
    }

    public RemoteContext(ContextRemote ctx) {
        remote = ctx;
    }

    public void bind(String name, Object obj) throws NamingException {
        try {
            remote.bind(name, obj);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    public void rebind(String name, Object obj) throws NamingException {
        try {
            remote.rebind(name, obj);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    public NamingEnumeration list(String name) throws NamingException {
        try {
            // The flag false makes each map value be read as a String class name and turned into a
            // NameClassPair.
            return new MapNamingEnumeration(remote.list(name), false);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return null;
    }

    public Context createSubcontext(String name) throws NamingException {
        try {
            return new RemoteContext(remote.createSubcontext(name));
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    /**
     * Only ContextRemote values are re-wrapped as RemoteContext. DefaultContextRemote.lookup
     * returns a DefaultContextRemote for a Context, which matches this check. Other values pass
     * through unchanged.
     */
    public Object lookup(String name) throws NamingException {
        try {
            Object cnt = remote.lookup(name);
            if (cnt instanceof ContextRemote)
                return new RemoteContext((ContextRemote) cnt);
            return cnt;
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    public void storeToParent() throws NamingException {
        try {
            remote.storeToParent();
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }

    /**
     * Throws an unchecked exception, so callers catching only NamingException will not catch it.
     */
    public Object lookupLink(String name) throws NamingException {
        throw new UnsupportedOperationException("lookupLink is not supported");
    }

    public void destroySubcontext(String name) throws NamingException {
        try {
            remote.destroySubcontext(name);
        } catch (RemoteException e) {
            throw new NamingException("Communication error: " + e);
        }
    }
}
