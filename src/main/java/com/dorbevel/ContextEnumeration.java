/*
 * Lists a BindingContext's names as NameClassPair entries. It walks a supplied enumeration of keys
 * and looks up each key's bound object in the context's bindings to report that object's class
 * name. The NamingEnumeration methods delegate to the Enumeration ones, and close does nothing.
 */
package com.dorbevel;

import java.util.Enumeration;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class ContextEnumeration implements NamingEnumeration {


    @Override

    public boolean hasMoreElements() {
        return enumeration.hasMoreElements();
    }

    @Override

    public boolean hasMore() throws NamingException {
        return hasMoreElements();
    }

    @Override

    public Object nextElement() {
        String key = (String) enumeration.nextElement();

        Object obj = BindingContext.getBindings(context).get(key);
        // A key with no binding leaves obj null, so getClass throws NullPointerException.
        return new NameClassPair(key, obj.getClass().getName());
    }

    @Override

    public Object next() throws NamingException {
        return nextElement();
    }

    @Override

    public void close() {
    }

    ContextEnumeration(BindingContext ctx, Enumeration enumeration) {
        context = ctx;
        this.enumeration = enumeration;
    }

    Enumeration enumeration;
    final BindingContext context;
}
