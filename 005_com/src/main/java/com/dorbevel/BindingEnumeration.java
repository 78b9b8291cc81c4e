/*
 * Walks the entries of a map as a NamingEnumeration. Each entry is returned either as a Binding or
 * as a NameClassPair, depending on a flag fixed at construction.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

public class BindingEnumeration
    implements NamingEnumeration
{
    private Iterator iterator;
    /**
     * When true, every map value must be an Object array holding the class name at index 0 and the
     * bound object at index 1. When false, the value itself must be the class name string.
     */
    private boolean returnBindings;

    public BindingEnumeration(Map map, boolean returnBindings)
    {
        iterator = map.entrySet().iterator();
        this.returnBindings = returnBindings;
    }

    /**
     * Nothing is released here. hasMore and next keep working on the same iterator after close.
     */
    public void close()
    {
    }

    public Object next()
    {
        Map.Entry me = (Map.Entry)iterator.next();
        Object o = me.getValue();

        if (returnBindings)
        {
            return new Binding((String)me.getKey(), (String)((Object[])o)[0], ((Object[])o)[1]);
        }
        else
        {
            return new NameClassPair(me.getKey().toString(), (String)me.getValue());
        }
    }

    public Object nextElement()
    {
        return next();
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public boolean hasMore()
    {
        return iterator.hasNext();
    }
}
