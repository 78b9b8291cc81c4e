/*
 * Iterates the slots of an ORSet, yielding plain elements as they are and, for ChangedValue slots,
 * their newValue, while skipping ChangedValue slots whose newValue is null. It stays one value
 * ahead: nextValue holds what next() will return, and hasNext is true while it is non-null.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.ORSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORSetIterator
  implements Iterator
{
  private ORSet  set;
  private int    index;
  private int    lastIndex;
  private Object nextValue;

  public boolean hasNext()
  {
    return this.nextValue != null;
  }

  public Object next()
  {
    Object value = this.nextValue;

    if ( value == null ) {
      throw new NoSuchElementException();
    }

    advance();

    return value;
  }

  protected void advance()
  {
    if ( this.index == 0 )
    {
      this.lastIndex = -1;
    }
    else
    {
      // lastIndex becomes the slot of the value next() just returned, e.g. 0 after returning slot
      // 0 even when skipped slots follow; remove() deletes that slot.
      this.lastIndex = (this.index - 1);
    }

    while ( true )
    {
      if ( this.index >= this.set.objects.length )
      {
        this.nextValue = null;

        return;
      }

      Object element = this.set.objects[(this.index++)];

      if ( !(element instanceof ChangedValue) )
      {
        this.nextValue = element;

        return;
      }

      // skip changed values that have been removed
      ChangedValue changed = (ChangedValue)element;

      if ( changed.newValue == null )
        continue;
      this.nextValue = changed.newValue;

      return;
    }
  }

  public void remove()
  {
    // Before the first next(), lastIndex is -1 and remove is refused.
    if ( this.lastIndex < 0 ) {
      throw new NoSuchElementException();
    }
    this.set.remove(this.lastIndex);
  }

  public ORSetIterator(ORSet set)
  {
    this.set = set;

    advance();
  }
}
