/*
 * Iterates an ORMap's objects array as flat key/value pairs, with the key at an even index and the
 * value at the next index. It skips pairs whose value is null or a ChangedValue whose newValue is
 * null. The next live entry is always fetched ahead, and index points just past it.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.ORMap;

public class ORMapIterator
  implements java.util.Iterator
{
  private ORMap map;
  private int index;
  private OrmMapEntry next;
  private int last;

  public void remove()
  {
    if (this.index > this.map.objects.length) {
      // The message is the pair number, which is half the array index.
      throw new java.util.NoSuchElementException(String.valueOf(this.index / 2));
    }
    this.map.remove(this.last);
    // Resets the scan to the removed slot and fetches ahead again, so whatever that slot holds
    // after the removal is examined again.
    this.index = this.last;

    advance();
  }

  public boolean hasNext()
  {
    return this.next != null;
  }

  public Object next() {
    OrmMapEntry n = this.next;
    if (n == null) {
      throw new java.util.NoSuchElementException();
    }
    // index is already two past the key of the entry being returned, so for an entry at index 4,
    // index is 6 and last becomes 4.
    this.last = this.index - 2;
    advance();

    return n;
  }

  protected void advance() {
    while (this.index < this.map.objects.length)
    {
      Object value = this.map.objects[(this.index + 1)];

      if ((value == null) || (((value instanceof ChangedValue)) && (((ChangedValue)value).newValue == null)))
      {
        this.index += 2;
      }
      else
      {
        this.next = new OrmMapEntry(this.map, this.map.objects[this.index], this.index);

        this.index += 2;

        return;
      }
    }

    this.next = null;
  }

  public ORMapIterator(ORMap map)
  {
    this.map = map;
    advance();
  }
}
