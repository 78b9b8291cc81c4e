/*
 * Implements a flat JNDI naming context over a caller-supplied Map from names to objects.
 * Subcontexts are refused and the environment is always empty. Writes need the mutable flag and
 * clear a one-entry lookup cache. Lookups resolve ObjectSupplier bindings on first access and
 * store the value in a fresh copy of the map. Repeat lookups of the same String instance are then
 * served from the cache. Name overloads convert to a string and call the String forms.
 */
package com.dorbevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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

public class MapContext2 implements Context {
    private String nameInNamespace;
    /**
     * Package-visible and not final. lookup may swap it for a HashMap copy, after which changes go
     * to the copy, not to the map given to the constructor.
     */
    Map bindings;
    private boolean mutable = false;

    // Cache of the most recent successful lookup
    private String lastLookupName;
    private Object lastLookupValue;

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    public Hashtable getEnvironment() throws NamingException {
        return new Hashtable();
    }

    public Object removeFromEnvironment(String s) throws NamingException {
        return null;
    }

    public synchronized void unbind(String s) throws NamingException {
        if (!mutable)
            throw new OperationNotSupportedException("Context is immutable");
        // Clearing the cache first stops lookup from returning a value whose binding is being
        // removed.
        lastLookupName = null;
        lastLookupValue = null;
        if (s.equals("")) {
            throw new InvalidNameException("Cannot unbind empty name");
        }
        // Removing a name that is not bound is not an error.
        bindings.remove(s);
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public String getNameInNamespace() {
        if (nameInNamespace == null)
            return "";
        else
	    return nameInNamespace;
    }

    public NamingEnumeration list(String s) throws NamingException {
        // An empty name lists this context's own keys. Any other name must resolve through lookup
        // to a Context, which is then asked to list its root.
        if (s.equals(""))
            return new NameClassPairEnumeration(this, Collections.enumeration(bindings.keySet()));
        Object x = lookup(s);
        if (x instanceof Context)
            return((Context)x).list(new CompositeName());
        else
            throw new NotContextException(s + " cannot be listed");
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public Object addToEnvironment(String s, Object obj) throws NamingException {
        return null;
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned so addAll does not change the caller's Name; prefix "a" and name
        // "b" give "a/b".
        Name result = (Name)prefix.clone();
        result.addAll(name);
        return result;
    }

    public Object lookupLink(String s) throws NamingException {
        // No links are stored, so resolving a link is the same as a plain lookup.
        return lookup(s);
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    public void destroySubcontext(String s) throws NamingException {
        throw new OperationNotSupportedException("This context does not support subcontexts");
    }

    public NameParser getNameParser(String s) throws NamingException {
        return FlatNameParser.getDefaultParser();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    public NamingEnumeration listBindings(String s) throws NamingException {
        if (s.equals(""))
            return new BindingEnumeration3(this, Collections.enumeration(bindings.keySet()));
        Object x = lookup(s);
        if (x instanceof Context)
            return ((Context)x).listBindings(new CompositeName());
        else
            throw new NotContextException(s + " cannot be listed");
    }

    public void close() throws NamingException {
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    public String toString() {
        return "[Context " + nameInNamespace + ": " + bindings + "]";
    }

    public MapContext2(String nameInNamespace, Map bindings, boolean mutable) {
        this.nameInNamespace = nameInNamespace;
        this.bindings = bindings;
        this.mutable = mutable;

        if(this.bindings == null) {
          throw new NullPointerException("bindings were null");
        }
    }

    public void bind(String s, Object obj) throws NamingException {
        if (!mutable)
            throw new OperationNotSupportedException("Context is immutable");
        // Uses containsKey, so a name bound to null still counts as taken. Unlike rebind, bind
        // does not clear the lookup cache or reject the empty name.
        if (bindings.containsKey(s))
            throw new NameAlreadyBoundException(s);
        bindings.put(s, obj);
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(String s, Object obj) throws NamingException {
        // Passes the context's own mutable flag. Calling rebindWithFlag directly with true writes
        // whatever that setting is.
        rebindWithFlag(s, obj, mutable);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public synchronized void rebindWithFlag(String s, Object obj, boolean flag) throws NamingException {
        if (!flag)
            throw new OperationNotSupportedException("Context is immutable");
        lastLookupName = null;
        lastLookupValue = null;

        if (s.equals("")) {
            throw new InvalidNameException("Cannot bind empty name");
        }
        // Replaces any existing binding, including an ObjectSupplier that has not been resolved
        // yet.
        bindings.put(s, obj);
    }

    public Context createSubcontext(String s) throws NamingException {
        throw new OperationNotSupportedException("This Context does not support subcontexts");
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public Object lookup(String s) throws NamingException {
        synchronized (this) {
          // Compares references, not contents, so only the exact String object last cached hits;
          // an equal string built elsewhere falls through to the map. While the cache is empty, a
          // null name returns null here.
          if((s == lastLookupName)) {
              return lastLookupValue;
          }
        }
        if (s.equals(""))
            return this;

        Object result = bindings.get(s);
        // A missing name and a name bound to null both end here. The message lists the context
        // name and every key, for example "x not found in env, bound values are: a, b".
        if (result == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(s);
            sb.append(" not found");
            if(nameInNamespace != null) {
                sb.append(" in ");
                sb.append(nameInNamespace);
            }

            boolean isEmpty = true;
            Iterator i = bindings.keySet().iterator();
            while (i.hasNext()) {
                if(isEmpty) {
                    sb.append(", bound values are: ");
                } else {
                    sb.append(", ");
                }
                isEmpty = false;
                    sb.append(i.next());
            }
            if (isEmpty) {
                sb.append(", there are no bound values");
            }

            throw new NameNotFoundException(sb.toString());
        } else {
            // The supplier is called outside the lock, so two threads may each call get for the
            // same name. Only a thread that still finds the original supplier in the map installs
            // its result.
            if (result instanceof ObjectSupplier) {
                Object supplier = result;
                result = ((ObjectSupplier)result).get();

                /* replace the supplier with its value in a copy of the bindings
                 */
                synchronized(this) {
                 if (bindings.get(s) == supplier) {
                 Map newBindings = new HashMap(bindings);
                 newBindings.put(s, result);
                 this.bindings = newBindings;
                 }
                }
            }

            synchronized(this) {
              // Caches only if the map still holds this exact value. A result whose binding
              // changed meanwhile is returned but not cached.
              if (bindings.get(s) == result) {
              this.lastLookupName = s;
              this.lastLookupValue = result;
              }
            }

            return result;
        }
    }

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public synchronized void rename(String s, String s1) throws NamingException {
        if (!mutable)
            throw new OperationNotSupportedException("Context is immutable");
        lastLookupName = null;
        lastLookupValue = null;
        if (s.equals("") || s1.equals(""))
            throw new InvalidNameException("Cannot rename empty name");
        // The target is checked with get, so a target bound to null does not count as taken. The
        // source is then removed and re-added under the new name, and a source bound to null is
        // reported as not bound.
        Object y = bindings.get(s1);
        if (y != null)
            throw new NameAlreadyBoundException(s1 + " is already bound");
        y = bindings.remove(s);
        if (y == null) {
            throw new NameNotFoundException(s + " not bound");
        } else {
            bindings.put(s1, y);
            return;
        }
    }
}
