/*
 * Walks a LongHashMap's bucket array in index order, following each chain through next, and
 * returns the LongLinkedEntry objects themselves. nextEntry holds what next will return, found
 * ahead of time; prevEntry holds the last one returned, which remove deletes by key.
 */
package com.dorbevel;

import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.LongLinkedEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LongHashMapIterator implements Iterator
{
  public Object next()
  {
    if(nextEntry == null) throw new NoSuchElementException();

    final LongLinkedEntry found = nextEntry;
    advance();
    return found;
  }

  public void remove()
  {
    // prevEntry is null before the first next and after a remove, so two removes in a row throw.
    if(prevEntry == null) throw new NoSuchElementException();

    map.removeByKey(prevEntry.key);
    prevEntry = null;
  }

  public boolean hasNext()
  {
    return nextEntry != null;
  }

  private final void advance()
  {
    prevEntry = nextEntry;
    if(nextEntry != null && nextEntry.next != null)
    {
      nextEntry = nextEntry.next;
      return;
    }

    // Skips empty buckets; running off the end leaves nextEntry null, which ends iteration.
    do
    {
      bucketIndex++;
      if(bucketIndex >= LongHashMap.getEntries(map).length)
      {
        nextEntry = null;
        return;
      }
    } while(LongHashMap.getEntries(map)[bucketIndex] == null);

    nextEntry = LongHashMap.getEntries(map)[bucketIndex];
  }

  public LongHashMapIterator(LongHashMap map)
  {
    this.map = map;
    if(LongHashMap.getEntries(this.map)[0] != null)
      nextEntry = LongHashMap.getEntries(this.map)[0];
    else
      advance();
  }

  final LongHashMap map;

  private int bucketIndex;
  private LongLinkedEntry prevEntry;
  private LongLinkedEntry nextEntry;
}
