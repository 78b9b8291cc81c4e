/*
 * Enumerates a FlatContext's bindings by walking a set of names and pairing each name with the
 * object that context.bindings holds for it. hasMore and next delegate to the Enumeration methods,
 * and close does nothing.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class BindingEnumeration implements NamingEnumeration {
    Iterator iterator;

    public void close() {}
    final FlatContext context;

    public Object nextElement() {
        String name = (String)iterator.next();

        // The value is looked up when the element is taken, not when the enumeration is built.
        return new Binding(name, context.bindings.get(name));
    }

    BindingEnumeration(FlatContext flatcontext, Set set) {
        context = flatcontext;
        iterator = set.iterator();
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public boolean hasMore() throws NamingException {
        return hasMoreElements();
    }

    public Object next() throws NamingException {
        return nextElement();
    }
}
