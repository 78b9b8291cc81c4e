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
    Object localObject = this.nextValue;

    if ( localObject == null ) {
      throw new NoSuchElementException();
    }

    advance();

    return localObject;
  }

  protected void advance()
  {
    if ( this.index == 0 )
    {
      this.lastIndex = -1;
    }
    else
    {
      this.lastIndex = (this.index - 1);
    }

    while ( true )
    {
      if ( this.index >= this.set.objects.length )
      {
        this.nextValue = null;

        return;
      }

      Object localObject1 = this.set.objects[(this.index++)];

      if ( !(localObject1 instanceof ChangedValue) )
      {
        this.nextValue = localObject1;

        return;
      }

      // skip changed values that have been removed
      ChangedValue localChangedValue = (ChangedValue)localObject1;

      if ( localChangedValue.newValue == null )
        continue;
      this.nextValue = localChangedValue.newValue;

      return;
    }
  }

  public void remove()
  {
    if ( this.lastIndex < 0 ) {
      throw new NoSuchElementException();
    }
    this.set.remove(this.lastIndex);
  }

  public ORSetIterator(ORSet paramORSet)
  {
    this.set = paramORSet;

    advance();
  }
}
