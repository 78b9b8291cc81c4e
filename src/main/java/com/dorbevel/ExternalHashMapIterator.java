/*
 * Walks an ExternalHashMap's bucket array in index order and follows each bucket's next chain,
 * returning the LinkedEntry objects themselves. nextEntry is a one-step lookahead that hasNext
 * tests, and previousEntry is the entry last returned. For buckets [null, A->B, null, C] the
 * sequence is A, B, C, after which nextEntry is null.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalHashMap;
import com.dorbevel.util.LinkedEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ExternalHashMapIterator implements Iterator
{
  final ExternalHashMap map;
  private int bucketIndex;
  private LinkedEntry previousEntry;
  private LinkedEntry nextEntry;
  
  public Object next ()
  {
    if (nextEntry == null)
      throw new NoSuchElementException();
    
    LinkedEntry entry = nextEntry;
    advance();
    
    return entry;
  }
  
  public void remove ()
  {
    if (nextEntry == null)
      throw new NoSuchElementException();
    
    // Removal goes through the map, using the key of the last returned entry.
    map.remove(previousEntry.key);
  }
  
  public boolean hasNext ()
  {
    return (nextEntry != null);
  }
  
  /**
   * Stays in the current chain while a successor exists. Otherwise it scans forward from the next
   * bucket index for a non-empty bucket and ends with null past the array end. The bucket array is
   * fetched again on each check.
   */
  private final void advance ()
  {
    previousEntry = nextEntry;
    
    if (nextEntry != null && nextEntry.next != null)
    {
      nextEntry = nextEntry.next;
      return;
    }
    
    do
    {
      ++bucketIndex;
      
      if (bucketIndex >= ExternalHashMap.getEntries(map).length)
      {
        nextEntry = null;
        return;
      }
    }
    while (ExternalHashMap.getEntries(map)[bucketIndex] == null);
    
    nextEntry = ExternalHashMap.getEntries(map)[bucketIndex];
  }
  
  public ExternalHashMapIterator (ExternalHashMap map)
  {
    this.map = map;
    
    // Bucket 0 is tested here because advance increments bucketIndex before looking, so it never
    // examines index 0. The bucket array must have at least one slot.
    if (ExternalHashMap.getEntries(this.map)[0] != null)
    {
      nextEntry = ExternalHashMap.getEntries(this.map)[0];
    }
    else
    {
      advance();
    }
  }
}
