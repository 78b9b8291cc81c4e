/*
 * Enumerates the Map.Entry elements of a set as JNDI results, either Binding objects or
 * NameClassPair objects carrying the value's class name. It reads one entry ahead: the constructor
 * fills nextEntry, and each next or nextElement call returns that entry and advances the iterator.
 * hasMore therefore only needs to test nextEntry for null.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class BindingEnumeration3
  implements NamingEnumeration
{
  protected Iterator iterator;
  protected Context context;
  /**
   * Look-ahead slot holding the entry the next call will return; null means the set is exhausted.
   */
  protected Object nextEntry;
  protected NamingException namingException;
  protected boolean returnBindings;

  public boolean hasMore()
  {
    return hasMoreElements();
  }

  public boolean hasMoreElements()
  {
    return this.nextEntry != null ? true : false;
  }

  public void close()
  {
  }

  public Object nextElement()
  {
    if (this.nextEntry == null) {
      // Calling past the end fails here instead of returning null.
      throw new NoSuchElementException();
    }
    Object current = this.nextEntry;
    this.nextEntry = computeNext();
    return current;
  }

  private final NameClassPair computeNext()
  {
    if (!this.iterator.hasNext()) {
      return null;
    }
    Map.Entry entry = (Map.Entry)this.iterator.next();
    // Keys are cast to String; in name-only mode the value's runtime class name is reported, e.g.
    // an Integer value gives java.lang.Integer.
    return this.returnBindings ? new Binding((String)entry.getKey(), entry.getValue()) : new NameClassPair((String)entry.getKey(), entry.getValue().getClass().getName());
  }

  public Object next()
    throws NamingException
  {
    if ((this.nextEntry == null) && (this.namingException != null)) {
      throw this.namingException;
    }
    Object current = this.nextEntry;
    this.nextEntry = computeNext();
    return current;
  }

  public BindingEnumeration3(Set set, Context context, boolean returnBindings)
  {
    this.iterator = set.iterator();
    this.context = context;

    this.returnBindings = returnBindings;
    // Must run after returnBindings is assigned, because computeNext reads that flag to choose the
    // result type.
    this.nextEntry = computeNext();
  }
}
