/*
 * Turns each key of a given set into a NameClassPair holding the key and the runtime class name of
 * the object bound under that key in a FlatContext. The NamingEnumeration methods hasMore and next
 * just call hasMoreElements and nextElement, and close does nothing.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Set;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class BindingEnumeration2 implements NamingEnumeration {
  Iterator iterator;
  final FlatContext context;

  public void close() {
  }

  public Object nextElement() {
    String k = (String) iterator.next();
    NameClassPair pair;
    // Locks the context's bindings while the bound object is looked up, so the read cannot
    // interleave with other code that holds the same lock.
    synchronized (context.bindings) {
      String className = context.bindings.get(k).getClass().getName();
      pair = new NameClassPair(k, className);
    }
    return pair;
  }

  BindingEnumeration2(FlatContext context, Set keys) {
    this.context = context;
    iterator = keys.iterator();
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
