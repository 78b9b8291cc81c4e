/*
 * NamingEnumeration over a Map's entries that yields a Binding or a NameClassPair per entry
 * depending on returnBindings. Each hasMore and next call goes straight to the entry-set iterator,
 * so running past the end throws NoSuchElementException from the iterator.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

public class MapEntryEnumeration
  implements NamingEnumeration
{
  private Iterator iterator;
  private boolean returnBindings;
  
  public void close() {}
  
  public Object next()
  {
    Map.Entry entry = (Map.Entry)this.iterator.next();
    Object value = entry.getValue();
    
    if (this.returnBindings) {
      // In binding mode each key must be a String and each value an Object[] holding the class
      // name then the object; otherwise the casts throw ClassCastException.
      return new Binding((String)entry.getKey(), (String)((Object[])value)[0], ((Object[])value)[1]);
    }
    
    // In pair mode the value itself must be the class name String.
    return new NameClassPair(entry.getKey().toString(), (String)entry.getValue());
  }
  
  public Object nextElement()
  {
    return next();
  }
  
  public boolean hasMoreElements()
  {
    return this.iterator.hasNext();
  }
  
  public boolean hasMore()
  {
    return this.iterator.hasNext();
  }
  
  public MapEntryEnumeration(Map map, boolean returnBindings)
  {
    this.iterator = map.entrySet().iterator();
    this.returnBindings = returnBindings;
  }
}
