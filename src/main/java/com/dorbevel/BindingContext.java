/*
 * Holds named objects in a flat string-keyed map and serves them through the JNDI Context
 * interface. Each Name overload converts its argument with toString and delegates to the String
 * form, so the String methods carry the behavior. Lookups resolve ReferenceResolver entries on
 * first access, store the resolved object back into the map and remember the last name and result;
 * rebind, unbind and rename clear that remembered pair. Writes require a context built mutable,
 * except through rebindChecked, whose caller supplies the flag. Subcontexts are not supported and
 * getEnvironment hands out an empty table.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

public class BindingContext implements Context
{
    private String name;
    /**
     * Map of names to bound objects; lookup may replace this reference with a copy, so code
     * holding an earlier reference (see getBindings) can see outdated entries.
     */
    private Map bindings;
    private boolean mutable;
    /**
     * Last name served by lookup, paired with its result in cachedValue.
     */
    private String cachedName;
    private Object cachedValue;
    
    /**
     * Returns this context for the empty name, throws NameNotFoundException listing the bound keys
     * when the name is absent, and otherwise returns the bound object, calling resolve first on a
     * ReferenceResolver.
     */
    public Object lookup(String name) throws NamingException {
        synchronized (this) {
            // Reference comparison: an equal but distinct String skips the cache and takes the map
            // path.
            if (name == this.cachedName) {
                return this.cachedValue;
            }
        }
        if (name.equals("")) {
            return this;
        }
        // The map is read outside the lock, and a null value is treated the same as a missing
        // name.
        Object result = this.bindings.get(name);
        if (result == null) {
            if (ApplicationServer.debug) {
                System.out.println(new StringBuffer().append(this.name).append(".lookup: ").append(name).append(", current context is: ").append(ThreadState.getCurrentState().getContextContainer()).toString());
            }
            final StringBuffer msg = new StringBuffer();
            msg.append(name);
            msg.append(" not found");
            if (this.name != null) {
                msg.append(" in ");
                msg.append(this.name);
            }
            // Builds text such as "x not found in ctx, bound values are: a, b", or ends with ",
            // there are no bound values" when the map is empty.
            boolean first = true;
            for (final Object key : this.bindings.keySet()) {
                if (!first) {
                    msg.append(", ");
                }
                else {
                    msg.append(", bound values are: ");
                }
                first = false;
                msg.append(key);
            }
            if (first) {
                msg.append(", there are no bound values");
            }
            throw new NameNotFoundException(msg.toString());
        }
        final Object found = result;
        // Resolution runs outside the lock, so two threads may both resolve the same entry; only a
        // result whose entry is unchanged is stored.
        if (found instanceof ReferenceResolver) {
            result = ((ReferenceResolver)found).resolve();
        }
        synchronized (this) {
            // Stores only if the entry still holds the object that was resolved; after a
            // concurrent rebind or unbind the result is returned but neither cached nor written
            // back.
            if (this.bindings.get(name) == found) {
                if (found instanceof ReferenceResolver) {
                    // Swaps in a copy holding the resolved object instead of writing into the
                    // current map, so the next lookup of this name returns it without calling
                    // resolve again.
                    final Map tmp = new HashMap(this.bindings);
                    tmp.put(name, result);
                    this.bindings = tmp;
                }
                this.cachedName = name;
                this.cachedValue = result;
            }
        }
        return result;
    }
    
    public Object lookup(final Name name) throws NamingException {
        return this.lookup(name.toString());
    }
    
    /**
     * Adds new names only; an existing key, even one mapped to null, raises
     * NameAlreadyBoundException. The cache is left alone because no existing entry changes.
     */
    public synchronized void bind(final String name, final Object obj) throws NamingException {
        if (!this.mutable) {
            throw new OperationNotSupportedException("Context is immutable");
        }
        if (this.bindings.containsKey(name)) {
            throw new NameAlreadyBoundException(name);
        }
        this.bindings.put(name, obj);
    }
    
    public void bind(final Name name, final Object obj) throws NamingException {
        this.bind(name.toString(), obj);
    }
    
    public void rebind(final String name, final Object obj) throws NamingException {
        this.rebindChecked(name, obj, this.mutable);
    }
    
    /**
     * Like rebind, but the caller decides whether writes are allowed, so it can replace an entry
     * in a context built immutable.
     */
    public synchronized void rebindChecked(final String name, final Object obj, final boolean mutable) throws NamingException {
        if (!mutable) {
            throw new OperationNotSupportedException("Context is immutable");
        }
        // Cleared before the name check, so a call rejected for an empty name still drops the
        // cached lookup.
        this.cachedName = null;
        this.cachedValue = null;
        if (name.equals("")) {
            throw new InvalidNameException("Cannot bind empty name");
        }
        this.bindings.put(name, obj);
    }
    
    public void rebind(final Name name, final Object obj) throws NamingException {
        this.rebind(name.toString(), obj);
    }
    
    /**
     * Removing a name that is not bound is accepted without error.
     */
    public synchronized void unbind(final String name) throws NamingException {
        if (!this.mutable) {
            throw new OperationNotSupportedException("Context is immutable");
        }
        this.cachedName = null;
        this.cachedValue = null;
        if (name.equals("")) {
            throw new InvalidNameException("Cannot unbind empty name");
        }
        this.bindings.remove(name);
    }
    
    public void unbind(final Name name) throws NamingException {
        this.unbind(name.toString());
    }
    
    public synchronized void rename(final String oldName, final String newName) throws NamingException {
        if (!this.mutable) {
            throw new OperationNotSupportedException("Context is immutable");
        }
        this.cachedName = null;
        this.cachedValue = null;
        if (oldName.equals("") || newName.equals("")) {
            throw new InvalidNameException("Cannot rename empty name");
        }
        // A name bound to null counts as free here, and the old entry is removed before its value
        // is checked.
        final Object target = this.bindings.get(newName);
        if (target != null) {
            throw new NameAlreadyBoundException(new StringBuffer().append(newName).append(" is already bound").toString());
        }
        final Object val = this.bindings.remove(oldName);
        if (val == null) {
            throw new NameNotFoundException(new StringBuffer().append(oldName).append(" not bound").toString());
        }
        this.bindings.put(newName, val);
    }
    
    public void rename(final Name oldName, final Name newName) throws NamingException {
        this.rename(oldName.toString(), newName.toString());
    }
    
    /**
     * The empty name lists this map's keys; any other name is looked up and, if it is a Context,
     * listed with an empty CompositeName, which this class turns back into the empty string.
     */
    public NamingEnumeration list(final String name) throws NamingException {
        if (name.equals("")) {
            return (NamingEnumeration)new ContextEnumeration(this, Collections.enumeration(this.bindings.keySet()));
        }
        final Object target = this.lookup(name);
        if (target instanceof Context) {
            return ((Context)target).list(new CompositeName());
        }
        throw new NotContextException(new StringBuffer().append(name).append(" cannot be listed").toString());
    }
    
    public NamingEnumeration list(final Name name) throws NamingException {
        return this.list(name.toString());
    }
    
    /**
     * Same routing as list, but yields bindings through BindingEnumeration.
     */
    public NamingEnumeration listBindings(final String name) throws NamingException {
        if (name.equals("")) {
            return (NamingEnumeration)new BindingEnumeration(this, Collections.enumeration(this.bindings.keySet()));
        }
        final Object target = this.lookup(name);
        if (target instanceof Context) {
            return ((Context)target).listBindings(new CompositeName());
        }
        throw new NotContextException(new StringBuffer().append(name).append(" cannot be listed").toString());
    }
    
    public NamingEnumeration listBindings(final Name name) throws NamingException {
        return this.listBindings(name.toString());
    }
    
    public void destroySubcontext(final String name) throws NamingException {
        throw new OperationNotSupportedException("This context does not support subcontexts");
    }
    
    public void destroySubcontext(final Name name) throws NamingException {
        this.destroySubcontext(name.toString());
    }
    
    public Context createSubcontext(final String name) throws NamingException {
        throw new OperationNotSupportedException("This Context does not support subcontexts");
    }
    
    public Context createSubcontext(final Name name) throws NamingException {
        return this.createSubcontext(name.toString());
    }
    
    /**
     * No link objects are told apart, so this is the same as lookup.
     */
    public Object lookupLink(final String name) throws NamingException {
        return this.lookup(name);
    }
    
    public Object lookupLink(final Name name) throws NamingException {
        return this.lookupLink(name.toString());
    }
    
    public NameParser getNameParser(final String name) throws NamingException {
        return JndiNameParser.getInstance();
    }
    
    public NameParser getNameParser(final Name name) throws NamingException {
        return this.getNameParser(name.toString());
    }
    
    public String composeName(final String name, final String prefix) throws NamingException {
        return this.composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }
    
    /**
     * Prefix first, then name, on a clone of prefix: composing "c" under "a/b" gives "a/b/c".
     */
    public Name composeName(final Name name, final Name prefix) throws NamingException {
        final Name result = (Name)prefix.clone();
        result.addAll(name);
        return result;
    }
    
    /**
     * Environment changes are ignored; this and removeFromEnvironment report null, and
     * getEnvironment returns a new empty table each call.
     */
    public Object addToEnvironment(final String key, final Object value) throws NamingException {
        return null;
    }
    
    public Object removeFromEnvironment(final String key) throws NamingException {
        return null;
    }
    
    public Hashtable getEnvironment() throws NamingException {
        return new Hashtable();
    }
    
    public void close() throws NamingException {
    }
    
    public String toString() {
        return new StringBuffer("[Context ").append(this.name).append(": ").append(this.bindings).append(']').toString();
    }
    
    /**
     * A context built with a null name reports the empty string.
     */
    public String getNameInNamespace() {
        return (this.name == null) ? "" : this.name;
    }
    
    /**
     * Gives package code the current map object itself, not a copy.
     */
    static Map getBindings(final BindingContext context) {
        return context.bindings;
    }
    
    /**
     * The map is stored as given, not copied, so later changes by the caller show through; null is
     * rejected only after the fields are set.
     */
    public BindingContext(final String name, final Map bindings, final boolean mutable) {
        this.name = name;
        this.bindings = bindings;
        this.mutable = mutable;
        if (this.bindings == null) {
            throw new NullPointerException("bindings were null");
        }
    }
}
