/*
 * Iterates an ORCollection's objects array, yielding plain elements and the new value of each
 * ChangedValue while skipping ChangedValues whose new value is null. advance looks one element
 * ahead and stores it, so hasNext only checks for null, and lastIndex keeps the array index of the
 * value last returned so remove can delete it.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.ORCollection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORCollectionIterator implements Iterator {
  private ORCollection collection;
  private int nextIndex;
  private int lastIndex;
  private Object nextObject;

  public boolean hasNext ()
  {
    return nextObject != null;
  }

  public Object next ()
  {
    Object value = nextObject;
    if (value == null) throw new NoSuchElementException ();
    advance ();
    return value;
  }

  protected void advance ()
  {
    lastIndex = nextIndex - 1;
    while (true) {
      if (nextIndex >= collection.objects.length) {
        nextObject = null;
        return;
      }
      Object element = collection.objects [nextIndex ++];
      if (element instanceof ChangedValue) {
        ChangedValue cv = (ChangedValue) element;
        if (cv.newValue != null) {
          nextObject = cv.newValue;
          return;
        }
      }
      else {
        nextObject = element;
        return;
      }
    }
  }

  public void remove ()
  {
    // lastIndex is -1 before the first next and after each remove, so remove is allowed once per
    // next.
    if (lastIndex < 0) throw new IllegalStateException ();
    collection.remove (lastIndex);
    lastIndex = -1;
  }

  public ORCollectionIterator (ORCollection collection)
  {
    this.collection    = collection;
    advance ();
  }
}
