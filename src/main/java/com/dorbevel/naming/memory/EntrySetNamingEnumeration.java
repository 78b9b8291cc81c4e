package com.dorbevel.naming.memory;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Naming enumeration over the entries of a map's entry set.
 *
 * <p>Note that concurrent modification of a collection being looped by the
 * enumeration cannot be protected against.
 */
public class EntrySetNamingEnumeration
    implements NamingEnumeration
{
    public Iterator iterator;
    public Context context;
    public Object nextPair;
    public NamingException pendingException;
    public boolean returnBindings;

    /**
     * Creates an EntrySetNamingEnumeration. Note that concurrent modification
     * of the given entry set cannot be protected against: the given entry
     * set does not have to support concurrent modification itself.
     */
    public EntrySetNamingEnumeration(Set entrySet,
        Context context, boolean returnBindings)
    {
        this.iterator = entrySet.iterator();
        this.context = context;
        this.returnBindings = returnBindings;
        // Prefetches the first element so that hasMore() can answer without advancing; the
        // enumeration always holds exactly one element of lookahead.
        this.nextPair = getNextValue();
    }

    public void close ()
    {
    }

    public boolean hasMore ()
    {
        return hasMoreElements();
    }

    public boolean hasMoreElements ()
    {
        if (this.nextPair == null) return false;
        return true;
    }

    public Object next ()
        throws NamingException
    {
        // At the end, with no pending exception, next() returns null; nextElement() below throws
        // NoSuchElementException instead.
        if (this.nextPair == null && this.pendingException != null) throw this.pendingException;
        Object value = this.nextPair;
        this.nextPair = getNextValue();
        return value;
    }

    public Object nextElement ()
    {
        if (this.nextPair == null) throw new NoSuchElementException();
        Object value = this.nextPair;
        this.nextPair = getNextValue();
        return value;
    }

    /**
     * Returns null once the iterator is exhausted, which marks the end. Keys must be Strings.
     * Without bindings, a null map value throws NullPointerException.
     */
    private NameClassPair getNextValue()
    {
        if (!iterator.hasNext()) return null;
        Map.Entry o = (Map.Entry)iterator.next();
        if (returnBindings)
        {
            return new Binding( (String)o.getKey(), o.getValue());
        }
        else
        {
            return new NameClassPair( (String)o.getKey(), o.getValue().getClass().getName() );
        }
    }
}
